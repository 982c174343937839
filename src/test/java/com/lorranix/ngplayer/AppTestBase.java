package com.lorranix.ngplayer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.rest.AuthClient;
import com.lorranix.ngplayer.rest.EpgClient;
import com.lorranix.ngplayer.rest.MessageClient;
import com.lorranix.ngplayer.rest.PlaylistClient;
import com.lorranix.ngplayer.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import server.ProviderServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android joins it (IPTVApplication, then MainActivity) against the provider's
 * stand-in on this machine. Static state that a process restart would clear is cleared between
 * tests, since Robolectric keeps one process for many of them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ProviderServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new ProviderServer();
        String base = server.start();
        for (String host : new String[]{"admin", "playlist", "epg"}) {
            System.setProperty("ngplayer." + host + ".url", base);
        }
        for (Class<?> client : new Class<?>[]{AuthClient.class, PlaylistClient.class, EpgClient.class, MessageClient.class}) {
            clearStatics(client);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("00:1a:79:12:34:56");
    }

    @After
    public void stopServer() {
        server.stop();
        clearStatics(AppPrefs.class);
    }

    /** Nulls a class's static, non-final fields and clears its static flags. */
    private static void clearStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The dialog shown last, or null. */
    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** First run up to the not-activated dialog; returns the serial the provider gave. */
    protected String launchNotActivated() {
        launch();
        waitUntil("the not-activated dialog", () -> dialog() != null && dialog().isShowing()
                && dialog().getCustomView() != null);
        return AppPrefs.getInstance().getUsername();
    }

    /** First run, then the provider activates the serial and Retry loads the playlist. */
    protected MainActivity launchActivated() {
        return activateAndRetry(launchNotActivated());
    }

    protected MainActivity activateAndRetry(String serial) {
        server.activate(serial);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the first channel", () -> playing() != null);
        return controller.get();
    }

    /** The address the player view was last handed, or null. */
    protected String playing() {
        return shadowOf((VideoView) controller.get().findViewById(R.id.video_view)).getVideoPath();
    }

    /** Runs the action, which must end in System.exit; the JVM is kept alive. */
    @SuppressWarnings("removal")
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
            // System.exit was called.
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Runs the main looper until the condition holds, as the app's network answers come in. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
