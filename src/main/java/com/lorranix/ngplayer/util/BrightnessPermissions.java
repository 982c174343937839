/*
 * Permission helpers that check and request the right to modify system settings, and that ask for
 * read access to external storage. The requests only start system screens or prompts, and their
 * answers come back to the activity under the request codes.
 */
package com.lorranix.ngplayer.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public final class BrightnessPermissions {
    /**
     * Fixed code under which the storage answer reaches the activity's onRequestPermissionsResult.
     */
    private static final int READ_STORAGE_REQUEST = 44;

    /**
     * Always true below API 23, where the permission is granted at install.
     */
    public static boolean hasWriteSettingsPermission(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Opens the system's modify-system-settings screen for this package; the result comes back
     * with requestCode.
     */
    public static void requestWriteSettingsPermission(final Activity activity, final int requestCode) {
        // The package URI opens the settings screen on this app's own entry.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * When enabled, asks the activity for read access to external storage if it is not granted
     * yet (API 23+).
     */
    public static void requestReadStorage(final Activity activity, final boolean enabled) {
        // checkSelfPermission and requestPermissions exist from API 23; below it the permission is
        // granted at install.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_STORAGE_REQUEST);
        }
    }
}
