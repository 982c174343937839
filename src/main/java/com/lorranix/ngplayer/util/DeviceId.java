/*
 * Static helpers that read device and platform facts: build fields, package version, locale codes,
 * network state and hardware MAC addresses, plus small UI and reporting helpers.
 * isDeviceUnsupported combines the two hardware id readers. Package data comes through one private
 * lookup that treats a missing own package as an illegal state. Several methods reach the system
 * through IPTVApplication.getContext() rather than a passed context.
 */
package com.lorranix.ngplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lorranix.ngplayer.IPTVApplication;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;

/**
 * Device identity, platform checks and small device helpers.
 */
public final class DeviceId {
    /**
     * Process-wide flag set only by enableCrashReporting; nothing here clears it.
     */
    private static boolean crashReportingEnabled;

    /**
     * Configuration.getLocales() exists from API 24.
     */
    public static boolean isLocaleListSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The app's part of the User-Agent, e.g. " NG Player/4.4".
     */
    public static String buildAgentName(final Context context, final String appName) {
        return " " + appName + "/" + getPackageInfo(context).versionName;
    }

    public static String getHardwareInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getFirmwareVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static int getAppVersionCode(final Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Null when the default locale has no language.
     */
    public static String getLanguageCode() {
        // Locale.getLanguage returns an empty string when no language is set, which emptyToNull
        // turns into null.
        return emptyToNull(Locale.getDefault().getLanguage());
    }

    /**
     * Null when the default locale has no country.
     */
    public static String getRegionCode() {
        return emptyToNull(Locale.getDefault().getCountry());
    }

    /**
     * True while the device has a connected network.
     */
    public static boolean isNetworkConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) IPTVApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and that counts as not
        // connected.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when neither hardware id exists, so no device id can be built.
     */
    public static boolean isDeviceUnsupported() {
        // Both readers run: the Wi-Fi address first, then the eth0 address.
        return getPrimaryHardwareId() == null && getSecondaryHardwareId() == null;
    }

    /**
     * The Wi-Fi MAC address, or null when Wi-Fi is missing or reports no valid address.
     */
    public static String getPrimaryHardwareId() {
        String result = null;
        // Taken from the application context so the Wi-Fi service is not bound to an activity.
        final WifiManager wifiManager = (WifiManager) IPTVApplication.getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // An address is kept only when AppUtils.isValidMacAddress accepts it.
            if (wifiInfo != null && AppUtils.isValidMacAddress(wifiInfo.getMacAddress())) {
                result = wifiInfo.getMacAddress();
            }
        }

        return result;
    }

    /**
     * The eth0 MAC address as "aa:bb:cc:dd:ee:ff", or null when there is no valid one.
     */
    public static String getSecondaryHardwareId() {
        String result = null;

        try {
            // getByName gives null when no interface has that name, and getHardwareAddress gives
            // null when the interface has no address.
            final NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            final byte[] address = eth0 != null ? eth0.getHardwareAddress() : null;

            if (address != null) {
                final StringBuilder sb = new StringBuilder();

                for (byte b : address) {
                    // Colons go only between bytes, giving six pairs with five separators.
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte prints as two lowercase hex digits, negative ones as their
                    // unsigned value: 0x1A gives 1a and -1 gives ff.
                    sb.append(String.format("%02x", b));
                }

                if (AppUtils.isValidMacAddress(sb.toString())) {
                    result = sb.toString();
                }
            }
        } catch (SocketException e) {
            // A socket failure leaves the result null, as if there were no eth0.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A content: Uri becomes a file: Uri when the ContentResolver gives its file path; any other
     * Uri comes back as it is.
     */
    public static Uri getIntentData(final Intent intent) {
        Uri result = intent.getData();

        // Where a provider has the _data column, it holds the file path; Uris with other schemes
        // skip the query.
        if ("content".equals(result.getScheme())) {
            final Cursor cursor = IPTVApplication.getContext().getContentResolver()
                    .query(result, new String[]{"_data"}, null, null, null);

            if (cursor != null) {
                try {
                    final int column = cursor.getColumnIndex("_data");

                    // The column must exist, the cursor must have a row and the path must be set;
                    // otherwise the content Uri is kept.
                    if (column != -1 && cursor.moveToFirst() && cursor.getString(column) != null) {
                        result = Uri.fromFile(new File(cursor.getString(column)));
                    }
                } finally {
                    // The cursor is closed on every path, including when reading the row throws.
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * On API 11 to 13 the system bar combines navigation and status, and cannot be hidden.
     */
    public static boolean hasCombinedSystemBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Immersive mode exists from API 19.
     */
    public static boolean isImmersiveModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The layout-hide-navigation flags exist from API 16.
     */
    public static boolean isLayoutHideNavigationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static float dpToPx(final Context context, final float dp) {
        // Scales by the screen density: 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hides the soft keyboard of the activity's window. A context that is no activity has no
     * window to take it from.
     */
    public static void hideKeyboard(final Context context) {
        if (context instanceof Activity) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    ((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Clears the error tint that stays on the field's background once its error is cleared, so
     * the underline takes its normal colour again.
     */
    public static void resetInputLayout(final Context context, final TextInputLayout inputLayout) {
        final EditText editText = inputLayout.getEditText();

        if (editText != null && editText.getBackground() != null) {
            editText.getBackground().clearColorFilter();
            editText.refreshDrawableState();
        }
    }

    public static void logPlaybackError() {
        // Sends a custom Answers event named Playback error, with the manufacturer and model as
        // its Hw attribute.
        Answers.getInstance().logCustom(new CustomEvent("Playback error").putCustomAttribute("Hw", getHardwareInfo()));
    }

    /**
     * Off at start, for the whole process.
     */
    public static boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    public static void enableCrashReporting() {
        crashReportingEnabled = true;
    }

    private static PackageInfo getPackageInfo(final Context context) {
        try {
            // Flags 0 asks for the basic package info, which holds versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    private static String emptyToNull(final String value) {
        // Null and empty strings both become null.
        return value == null || value.isEmpty() ? null : value;
    }
}
