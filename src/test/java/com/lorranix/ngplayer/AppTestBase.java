/*
 * Base for Robolectric tests that run the whole app against a local provider server. Before each
 * test it starts a fresh ProviderServer, points the admin, playlist and epg addresses at it,
 * resets the static caches of the clients and DeviceId, and sets a Wi-Fi MAC. After each test it
 * stops the server, deletes the files served for its port and resets AppPrefs. The helpers launch
 * MainActivity, drive it with keys and clicks, and run the main looper until a condition holds,
 * since network answers arrive asynchronously.
 */
package com.lorranix.ngplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.rest.AuthClient;
import com.lorranix.ngplayer.rest.EpgClient;
import com.lorranix.ngplayer.rest.MessageClient;
import com.lorranix.ngplayer.rest.PlaylistClient;
import com.lorranix.ngplayer.ui.activity.MainActivity;
import com.lorranix.ngplayer.util.DeviceId;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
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

    static {
        // Robolectric runs on a JVM that Retrofit does not take for Android; told that it is, Retrofit
        // answers enqueued calls on the main thread as it does on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * A new instance for each test, started in startServer and stopped in stopServer.
     */
    protected ProviderServer server;
    /**
     * Set by launch; the helpers that reach the activity need launch to have run first.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new ProviderServer();
        // start returns the base address that all three hosts share.
        String base = server.start();
        for (String host : new String[]{"admin", "playlist", "epg"}) {
            System.setProperty("ngplayer." + host + ".url", base);
        }
        // Otherwise cached static values from an earlier test, such as DeviceId's crash-reporting
        // flag, would carry over.
        for (Class<?> client : new Class<?>[]{AuthClient.class, PlaylistClient.class, EpgClient.class, MessageClient.class, DeviceId.class}) {
            clearStatics(client);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A Wi-Fi MAC gives getPrimaryHardwareId an address to offer.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("00:1a:79:12:34:56");
    }

    @After
    public void stopServer() {
        server.stop();
        // Only files prefixed with this server's port are deleted, so the files of other servers
        // stay.
        for (File file : new File("stubs/server/files").listFiles((folder, name) -> name.startsWith(port() + "-"))) {
            file.delete();
        }
        // AppPrefs is reset after each test, so the next test does not see what this run stored.
        clearStatics(AppPrefs.class);
    }

    /** Nulls a class's static, non-final fields and clears its static flags. */
    protected static void clearStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final statics are skipped, since Field.set cannot change them.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    // Primitive booleans take FALSE because Field.set cannot put null into a
                    // primitive field.
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            }
        } catch (IllegalAccessException e) {
            // Not expected once setAccessible has succeeded.
            throw new AssertionError(e);
        }
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The dialog shown last, or null. */
    protected static MaterialDialog dialog() {
        // The latest dialog may already be dismissed, which is why callers also check isShowing.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until a dialog with that title is the one shown last. */
    protected void waitForDialog(String title) {
        waitUntil("the dialog " + title, () -> dialog() != null && dialog().getTitleView() != null
                && title.equals(dialog().getTitleView().getText().toString()));
    }

    /** First run up to the not-activated dialog; returns the serial the provider gave. */
    protected String launchNotActivated() {
        launch();
        // The not-activated dialog is told apart by its custom view.
        waitUntil("the not-activated dialog", () -> dialog() != null && dialog().isShowing()
                && dialog().getCustomView() != null);
        // The serial is what AppPrefs holds as the username at that point.
        return AppPrefs.getInstance().getUsername();
    }

    /** First run, then the provider activates the serial and Retry loads the playlist. */
    protected MainActivity launchActivated() {
        return activateAndRetry(launchNotActivated());
    }

    protected MainActivity activateAndRetry(String serial) {
        server.activate(serial);
        // The positive button is the Retry of the not-activated dialog, which only then finds the
        // serial active.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the first channel", () -> playing() != null);
        return controller.get();
    }

    /** The address the player view was last handed, or null. */
    protected String playing() {
        // Robolectric's shadow records the last path given to setVideoPath; no real playback
        // happens.
        return shadowOf((VideoView) controller.get().findViewById(R.id.video_view)).getVideoPath();
    }

    /**
     * Has the stand-in serve the text at the address returned, a file of stubs/server/files/ named
     * after this test's port and deleted after the test; a null text removes it (the address then
     * answers 404).
     */
    protected String serve(String name, String text) throws IOException {
        // For port 40123 and name list.m3u, the file is 40123-list.m3u and the address ends in
        // files/40123-list.m3u.
        File file = new File("stubs/server/files", port() + "-" + name);
        if (text == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        // The address comes back even after a delete, so a test can point the app at a missing
        // file.
        return server.getBaseUrl() + "files/" + file.getName();
    }

    private int port() {
        return URI.create(server.getBaseUrl()).getPort();
    }

    /** Runs the action, which must end in System.exit; the JVM is kept alive. */
    @SuppressWarnings("removal")
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Every other permission check passes, so only exits are stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // This is thrown inside the try but is not a SecurityException, so it passes through
            // the catch to the caller.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
            // System.exit was called.
        } finally {
            // The previous manager comes back even when the action fails another way.
            System.setSecurityManager(previous);
        }
    }

    /** Presses and releases a key on the activity's window, as the remote does. */
    protected void pressKey(int keyCode) {
        // Down then up make one key press, and idle then runs what the press posted.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu with MENU, then the page of its row at that place: 0 Settings, 1 Sources, 2 Password. */
    protected void openMenuPage(int row) {
        pressKey(KeyEvent.KEYCODE_MENU);
        // The menu focuses its row a moment after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ((RecyclerView) controller.get().findViewById(R.id.menu_list)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with that id, then runs the main looper: ButterKnife's click listeners take
     * no further click until the looper has run.
     */
    protected void click(int viewId) {
        controller.get().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The channel menu's card of the channel with that name, or null when none is on screen. */
    protected View card(String name) {
        RecyclerView list = controller.get().findViewById(R.id.channel_layout_channels_list);
        // Only attached children are searched; a card scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_view_channel_title);
            if (title.getText().toString().equalsIgnoreCase(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Chooses a category in the open channel menu with the picker's arrows. The picker reports its
     * choice once its scroll has run out on screen, so the menu is drawn while the clock runs.
     */
    protected void chooseCategory(String name) {
        HorizontalPicker picker = controller.get().findViewById(R.id.picker);
        View menu = controller.get().findViewById(R.id.channel_menu_layout);
        Canvas screen = new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888));
        // indexOf gives -1 for an unknown name, which the assertion below reports together with
        // the list of values.
        int target = Arrays.asList(picker.getValues()).indexOf(name);
        assertTrue(name + " in " + Arrays.toString(picker.getValues()), target >= 0);
        // There is at most one click per value, so a picker that never reaches the target ends the
        // loop instead of spinning.
        for (int step = 0; step < picker.getValues().length && picker.getSelectedItem() != target; step++) {
            // Left when the target lies before the current choice, right otherwise.
            controller.get().findViewById(target < picker.getSelectedItem() ? R.id.picker_left_arrow : R.id.picker_right_arrow).performClick();
            // Twenty frames of 50 ms give each step one second of drawn scrolling.
            for (int frame = 0; frame < 20; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                menu.draw(screen);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the entry with that text in the list dialog shown last. */
    protected void chooseOption(String text) {
        // Idling first lets the dialog's list lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = dialog().getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (((MaterialSimpleListItem) options.getAdapter().getItem(i)).getContent().toString().equals(text)) {
                // The child at i is the row of item i only while the list has not scrolled.
                options.performItemClick(options.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** Runs the main looper until the condition holds, as the app's network answers come in. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // A ten-second wall-clock limit, after which the assertion fails and names what was
        // awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the network threads time to post their answers to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
