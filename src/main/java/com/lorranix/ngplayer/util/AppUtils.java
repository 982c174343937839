/*
 * Static helpers for the app: rendering a zxing BitMatrix as a bitmap, reading streams and files,
 * hashing, Crashlytics reporting, exiting the app, opening the store page, and building the device
 * identifier sent in the user agent. getUserAgent drives the identifier chain by calling
 * fetchDeviceId. That method uses isSerialChanged to choose between a value cached in AppPrefs and
 * a fresh one. The fresh value is built from getHardwareKey, fetchToken, getSerialKey and buildKey
 * and then encrypted with Cipher. AppPrefs is the shared state: the device key written by
 * isSerialChanged and fetchDeviceId is what later isSerialChanged calls compare against, and the
 * encrypted result is cached under the language preference.
 */
package com.lorranix.ngplayer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.google.common.hash.Hashing;
import com.google.zxing.common.BitMatrix;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.exception.MessageException;
import com.lorranix.ngplayer.exception.PlaybackException;
import com.lorranix.ngplayer.exception.PlaylistException;
import com.lorranix.ngplayer.n.N;
import com.lorranix.ngplayer.prefs.AppPrefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class AppUtils {
    /**
     * Renders the matrix as an opaque ARGB_8888 bitmap of the same size, one pixel per module,
     * with set bits black and clear bits white.
     */
    public static Bitmap bitmapFromMatrix(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height= matrix.getHeight();
        int[] pixels = new int[width*height];

        for (int y = 0; y < height; y++){
            // Pixels are stored row by row, so (x, y) lands at y * width + x; with width 3 the
            // point (1, 2) goes to index 7, which is the layout setPixels reads with stride width.
            int offset = y*width;

            for (int x = 0; x < width; x++){
                pixels[offset+x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }

        Bitmap bitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return  bitmap;
    }

    /**
     * Builds the agent from the system http.agent, the DeviceId agent name, " enc/" with the
     * fetchDeviceId value, a space and the hardware info, then "|" and the username when one is
     * stored. A missing http.agent property is appended as the text null. If fetchDeviceId throws
     * one of its three checked exceptions, the trace is printed and null is returned, so callers
     * must handle a null agent; unchecked exceptions still propagate.
     */
    public static String getUserAgent() {
        String s = null;

        try {
            StringBuilder sb = new StringBuilder();
            String ua = System.getProperty("http.agent");

            sb.append(ua).append(DeviceId.buildAgentName(IPTVApplication.getContext(),
                    IPTVApplication.getContext().getString(R.string.app_name)))
                    .append(" enc/")
                    .append(AppUtils.fetchDeviceId()).append(" ")
                    .append(DeviceId.getHardwareInfo());

            final String username = AppPrefs.getInstance().getUsername();

            if (username != null) {
                sb.append("|").append(username);
            }

            s = sb.toString();
        } catch (MessageException | PlaylistException | PlaybackException ex) {
            ex.printStackTrace();
        }

        return s;
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream makes next() throw NoSuchElementException, leaving the result as
     * the empty string. The Scanner uses the platform default charset and is not closed here, so
     * the caller still owns the stream.
     */
    public static String readStream(final InputStream stream) {
        String result = "";

        try {
            result = new Scanner(stream).useDelimiter("\\A").next();
        } catch (NoSuchElementException ex) {
            // DO NOTHING
        }

        return result;
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of str as a 32-character lowercase hex string.
     */
    public static String hash(final String str) {
        return Hashing.md5().hashString(str, Charset.forName("UTF-8")).toString();
    }

    /**
     * Joins the stored username, uid and fingerprint with "|" in that order, or returns null if
     * any of the three is null; fetchDeviceId turns null into a null result rather than an error.
     */
    private static String buildKey(final String uid, final String fingerprint) {
        String result = null;
        final String username = AppPrefs.getInstance().getUsername();

        if (username != null && uid != null && fingerprint != null) {
            result = username + "|" + uid + "|" + fingerprint;
        }

        return result;
    }

    /**
     * Finishes the activity and then ends the whole process with System.exit(0), so nothing after
     * this call runs.
     */
    public static void closeApp(final Activity context) {
        context.finish();
        System.exit(0);
    }

    /**
     * Tries the market: link first and falls back to the web page only if no activity handles it;
     * an ActivityNotFoundException from the fallback is not caught.
     */
    public static void openMarketPage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tvapp")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.tvapp")));
        }
    }

    /**
     * Precondition: the view's drawable is a BitmapDrawable, or the cast throws. A recycled bitmap
     * cannot be drawn, so the view needs a new drawable before it draws again; bitmaps already
     * recycled are left alone.
     */
    public static void recycleImage(ImageView iv) {
        Bitmap bmp = ((BitmapDrawable)iv.getDrawable()).getBitmap();

        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Sends a Crashlytics report for e, preceded by breadcrumb logs for the event, the custom
     * message, the exception message and the stored username, each only when non-null. The logs go
     * first so they are recorded ahead of the report. UnknownHostException is dropped entirely, so
     * failed host lookups produce no report. If anything inside throws, that secondary exception
     * is reported instead.
     */
    public static void logException(
            final String event,
            final String message,
            final Throwable e) {
        try {
            if (!(e instanceof UnknownHostException)) {
                final String username = AppPrefs.getInstance().getUsername();

                if (event != null) {
                    Crashlytics.log("EV:" + event);
                }

                if (message != null) {
                    Crashlytics.log("CUSTOM LOG:" + message);
                }

                Crashlytics.log("EX:" + e.getMessage());

                if (username != null) {
                    Crashlytics.log("UN:" + username);
                }

                Crashlytics.logException(e);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            Crashlytics.log("EX:" + e.getMessage());
            Crashlytics.logException(e1);
        }
    }

    /**
     * Same as the three-argument form with no custom message.
     */
    public static void logException(final String event, final Throwable e) {
        logException(event, null, e);
    }

    /**
     * Returns true only when closeable was non-null and close() finished without an IOException;
     * null gives false with no call, and an IOException is printed and also gives false.
     */
    public static boolean closeQuietly(final Closeable closeable) {
        boolean result = false;

        if (closeable != null) {
            try {
                closeable.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * All three checks must pass, so a missing path, a directory or an unreadable file gives
     * false.
     */
    public static boolean isReadableFile(File file) {
        return file.exists() && file.isFile() && file.canRead();
    }

    /**
     * Two nulls count as equal, one null against a value does not, and otherwise obj1.equals(obj2)
     * decides.
     */
    public static boolean equalsNullSafe(final Object obj1, final Object obj2) {
        boolean result = false;

        if (obj1 != null && obj2 != null) {
            result = obj1.equals(obj2);
        } else {
            if (obj1 == null && obj2 == null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Only a 16-character value is split into four groups; other lengths and null come back
     * unchanged. Each insert position counts the separators already added: ABCDEFGHIJKLMNOP
     * becomes ABCD - EFGHIJKLMNOP at 4, ABCD - EFGH - IJKLMNOP at 11, and ABCD - EFGH - IJKL -
     * MNOP at 18.
     */
    public static String formatSerial(final String username) {
        String result = username;

        if (username != null && username.length() == 16) {
            final StringBuilder sb = new StringBuilder(username);

            sb.insert(4, " - ");
            sb.insert(11, " - ");
            sb.insert(18, " - ");

            result = sb.toString();
        }

        return result;
    }

    /**
     * Returns true only when a serial key can be read and equals the device key stored in
     * AppPrefs. When the comparison fails and a key was read, that key is saved as the new device
     * key, so an immediate second call returns true. A PlaybackException from getSerialKey is
     * printed and treated as no key, which gives false and leaves the stored key unchanged.
     */
    public static boolean isSerialChanged() {
        String serialKey = null;
        boolean result;

        try {
            serialKey = getSerialKey();
        } catch (PlaybackException e) {
            e.printStackTrace();
        }

        result = serialKey != null
                && AppPrefs.getInstance().getDeviceKey() != null
                && serialKey.equals(AppPrefs.getInstance().getDeviceKey());

        if (!result && serialKey != null) {
            AppPrefs.getInstance().setDeviceKey(serialKey);
        }

        return result;
    }

    /**
     * Reads the file into memory in 1024-byte chunks. When the first chunk starts with a UTF-8
     * byte order mark, those three bytes are dropped and the text is decoded as UTF-8; otherwise
     * the platform default charset is used. The stream is closed in finally, and any IOException
     * from reading still reaches the caller.
     */
    public static String readFileText(String path) throws IOException {
        final BufferedInputStream in = new BufferedInputStream(new FileInputStream(path), 1024);
        boolean bBOM = false;
        String s;
        try {
            final ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int sumLen = 0;
            for (;;) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }

                // sumLen is 0 only while handling the first chunk, so the mark check runs once.
                if (sumLen == 0) {
                    if (buf[0] == (byte) 0xEF &&
                            buf[1] == (byte) 0xBB &&
                            buf[2] == (byte) 0xBF) {
                        bo.write(buf, 3, len - 3);
                        bBOM = true;
                    } else {
                        bo.write(buf, 0, len);
                    }
                } else {
                    bo.write(buf, 0, len);
                }
                sumLen += len;
            }

            if (bBOM) {
                s = new String(bo.toByteArray(), "UTF-8");
            } else {
                s = new String(bo.toByteArray());
            }
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Sets the flag that showAppUpdateDialog checks before offering a non-critical update.
     */
    public static void skipUpdates() {
        AppPrefs.getInstance().setSkipUpdate(true);
    }

    /**
     * Returns the first 32 characters of N.k() and throws PlaybackException when it is null; a
     * non-null value shorter than 32 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String getSerialKey() throws PlaybackException {
        String serialKey = N.k();

        if (serialKey == null) {
            throw new PlaybackException();
        }

        return serialKey.substring(0, 32);
    }

    /**
     * Rejects null, the empty string and the fixed address 02:00:00:00:00:00; any other text
     * passes, because the format itself is not checked.
     */
    public static boolean isValidMacAddress(final String macAddress) {
        return macAddress != null && !macAddress.isEmpty() && !macAddress.equals("02:00:00:00:00:00");
    }

    /**
     * When isSerialChanged returns true, whatever the language preference holds is returned as is,
     * since that is where this method caches its result. Otherwise it reads the hardware key,
     * passes it to fetchToken, stores the serial key as the device key, then encrypts the buildKey
     * result with that serial key and caches it. A missing hardware key, a null token and the
     * token -1 each log an Answers event and throw. A null buildKey result or any encryption error
     * gives null.
     */
    private static String fetchDeviceId() throws MessageException, PlaylistException, PlaybackException {
        String result = null;

        if (AppUtils.isSerialChanged()) {
            result = AppPrefs.getInstance().getLanguage();
        } else {
            boolean needToDisable = false;
            final WifiManager wifiManager = (WifiManager)IPTVApplication.getContext().
                    getSystemService(Context.WIFI_SERVICE);

            // Wi-Fi is switched on only if it was off, and needToDisable records that, so it is
            // switched back off after fetchToken only when this method turned it on.
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                needToDisable = true;
            }

            final String JUID = getHardwareKey();

            if (JUID == null) {
                Answers.getInstance().logCustom(new CustomEvent("NMJ").putCustomAttribute("Hw", DeviceId.getHardwareInfo()));
                throw new MessageException("NMJ");
            }

            final String jukeString = fetchToken(JUID);

            if (needToDisable) {
                wifiManager.setWifiEnabled(false);
            }

            if (jukeString == null) {
                Answers.getInstance().logCustom(new CustomEvent("NMN").putCustomAttribute("JUID", JUID));
                throw new MessageException("NMN");
            }

            if ("-1".equals(jukeString)) {
                Answers.getInstance().logCustom(new CustomEvent("FR").putCustomAttribute("JUID", JUID));
                throw new PlaylistException();
            }

            final String serialKey = getSerialKey();

            // remembered for later isSerialChanged() checks
            AppPrefs.getInstance().setDeviceKey(serialKey);

            try {
                final String key = buildKey(jukeString, JUID);

                if (key == null) {
                    result = null;
                } else {
                    // The serial key goes in as the first argument and the
                    // username|token|hardware-key string as the second; the result is written to
                    // the language preference that the cached branch returns.
                    result = Cipher.encrypt(serialKey, key);
                    AppPrefs.getInstance().setLanguage(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    private static String fetchToken(final String JUID) {
        return N.p(JUID);
    }

    /**
     * Uses the primary id, or the secondary one when the primary is null, and prefixes it with the
     * hardware info and "|". Returns null when both ids are null, which fetchDeviceId turns into
     * the NMJ error.
     */
    private static String getHardwareKey() {
        String result = DeviceId.getPrimaryHardwareId();

        if (result == null) {
            result = DeviceId.getSecondaryHardwareId();
        }

        if (result != null) {
            result = DeviceId.getHardwareInfo() + "|" + result;
        }

        return result;
    }
}
