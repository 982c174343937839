/*
 * Loads native library codechelper through ReLinker when the class first initializes, before the
 * native methods k and p can be called.
 */
package com.lorranix.ngplayer.n;

import com.getkeepsafe.relinker.ReLinker;
import com.lorranix.ngplayer.IPTVApplication;

public final class N {

    static {
        ReLinker.loadLibrary(IPTVApplication.getContext(), "codechelper");
    }

    public static native String k();

    public static native String p(String s);

}
