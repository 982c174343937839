/*
 * Checks how messages queued on the server for one device reach the app: each one shows as a
 * dialog after activation, OK marks it seen on the server, and messages are fetched again hourly.
 * The second argument to queueMessage picks the kind. With 0 the message is a warning that only
 * closes, and with 1 it is an error whose OK closes the app. unseenMessages asks the server's
 * stb/msg endpoint directly, naming the device in the User-Agent header, so the seen state comes
 * from the server rather than from the app.
 */
package com.lorranix.ngplayer;

import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerMessagesTest extends AppTestBase {

    @Test
    public void warningIsMarkedSeenOnOkAndMessagesAreFetchedHourly() {
        String serial = launchNotActivated();
        server.queueMessage(serial, 0, "Maintenance", "Tonight from 2 to 4");
        activateAndRetry(serial);
        waitForDialog("Maintenance");
        assertEquals("Tonight from 2 to 4", dialog().getContentView().getText().toString());
        // Showing the dialog alone does not mark the message seen; only the button does.
        assertTrue(unseenMessages(serial).contains("Maintenance"));

        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // This is awaited rather than asserted at once, since marking seen does not finish within
        // the click.
        waitUntil("the warning marked seen", () -> !unseenMessages(serial).contains("Maintenance"));
        assertFalse(dialog().isShowing());

        // Messages are fetched again every hour.
        server.queueMessage(serial, 0, "New channels", "Three more");
        // One hour of looper time reaches the next fetch, so the new message shows without a
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        waitForDialog("New channels");
    }

    @Test
    public void errorIsMarkedSeenAndClosesTheApp() {
        String serial = launchNotActivated();
        server.queueMessage(serial, 1, "Account suspended", "Call us");
        activateAndRetry(serial);
        waitForDialog("Account suspended");
        assertExits(() -> {
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            // The condition never holds, so the wait can end only through the app closing, which
            // assertExits expects.
            waitUntil("the app closing", () -> false);
        });
        assertFalse(unseenMessages(serial).contains("Account suspended"));
    }

    /** The device's unseen messages as the stand-in lists them. */
    private String unseenMessages(String serial) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "stb/msg").openConnection();
            // The header is "test|" followed by the serial, and the server uses it to pick the
            // device whose unseen messages it lists.
            connection.setRequestProperty("User-Agent", "test|" + serial);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked so this method can be used inside the
            // waitUntil lambdas.
            throw new UncheckedIOException(e);
        }
    }
}
