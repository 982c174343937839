/*
 * Stand-in for the native library codechelper that com.lorranix.ngplayer.n.N loads, which can't
 * be had: k() gives the build's key and p(id) a token computed from the id and that key.
 *
 * Built by the build for the machine it runs on, for instance:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libcodechelper.so stubs/native/codechelper.c
 * Another key is given with -DCODECHELPER_KEY='"..."' (at least 32 characters).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#ifndef CODECHELPER_KEY
#define CODECHELPER_KEY "ngplayer-build-key-0123456789abcdef"
#endif

#define FNV_OFFSET 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

/* 64-bit FNV-1a over the bytes of text, continuing from hash. */
static uint64_t fnv1a(uint64_t hash, const char *text)
{
    for (; *text != '\0'; text++) {
        hash ^= (unsigned char) *text;
        hash *= FNV_PRIME;
    }
    return hash;
}

JNIEXPORT jstring JNICALL Java_com_lorranix_ngplayer_n_N_k(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, CODECHELPER_KEY);
}

/*
 * The token is 32 hex digits: FNV-1a of key, '|' and id, then of id, '|' and key.
 * A null id gives null.
 */
JNIEXPORT jstring JNICALL Java_com_lorranix_ngplayer_n_N_p(JNIEnv *env, jclass cls, jstring s)
{
    const char *id;
    uint64_t first;
    uint64_t second;
    char token[33];

    if (s == NULL) {
        return NULL;
    }
    id = (*env)->GetStringUTFChars(env, s, NULL);
    if (id == NULL) {
        return NULL;
    }
    first = fnv1a(fnv1a(fnv1a(FNV_OFFSET, CODECHELPER_KEY), "|"), id);
    second = fnv1a(fnv1a(fnv1a(FNV_OFFSET, id), "|"), CODECHELPER_KEY);
    (*env)->ReleaseStringUTFChars(env, s, id);

    snprintf(token, sizeof token, "%016llx%016llx", (unsigned long long) first, (unsigned long long) second);
    return (*env)->NewStringUTF(env, token);
}
