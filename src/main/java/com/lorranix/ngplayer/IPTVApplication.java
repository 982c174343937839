/*
 * Application that keeps itself as the static context, sets up crash reporting, preferences and
 * permanent night mode when created, and records the startup locale. A later configuration change
 * whose primary locale differs from it ends the process.
 */
package com.lorranix.ngplayer;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.DeviceId;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class IPTVApplication extends Application {

    private static IPTVApplication instance;
    public static Locale currentLocale;

    public static Context getContext() {
        return instance;
    }

    // Terminates the process when the system locale differs from the one seen at startup
    private void restartIfLocaleChanged(Locale newLocale) {
        // Null until onCreate has recorded the startup locale, so changes before then are ignored.
        if (currentLocale != null && newLocale != null) {
            if (!currentLocale.equals(newLocale)) {
                System.exit(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Newer platforms expose a locale list, and only its first entry is compared; older ones
        // use the single locale field.
        if (DeviceId.isLocaleListSupported()) {
            restartIfLocaleChanged(newConfig.getLocales().get(0));
        } else {
            restartIfLocaleChanged(newConfig.locale);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        instance = this;
        AppPrefs.init();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // The stored username, once registration has saved one, becomes the crash-report user id.
        if (AppPrefs.getInstance().getUsername() != null) {
            Crashlytics.setUserIdentifier(AppPrefs.getInstance().getUsername());
        }
        // Recorded last, so restartIfLocaleChanged stays inactive until the rest of onCreate has
        // run.
        currentLocale = Locale.getDefault();
    }
}
