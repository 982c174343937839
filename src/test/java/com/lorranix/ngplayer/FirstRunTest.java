/*
 * Starts the app without activation and checks the not-activated dialog: a 16-character serial
 * shown in AppUtils.formatSerial's grouping, plus a barcode and a QR code image. Activating that
 * serial and retrying leads to playback from server, while the dialog's negative button exits the
 * app instead.
 */
package com.lorranix.ngplayer;

import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import com.lorranix.ngplayer.util.AppUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FirstRunTest extends AppTestBase {

    @Test
    public void registersThenPlaysOnceActivated() {
        String serial = launchNotActivated();
        assertEquals(16, serial.length());
        TextView shownSerial = dialog().getCustomView().findViewById(R.id.dg_not_activated_tv_un);
        // The shown text must equal formatSerial's output, so a 16-character serial appears as
        // four groups of four.
        assertEquals(AppUtils.formatSerial(serial), shownSerial.getText().toString());
        assertNotNull(((ImageView) dialog().getCustomView().findViewById(R.id.dg_not_activated_iv_barcode)).getDrawable());
        assertNotNull(((ImageView) dialog().getCustomView().findViewById(R.id.dg_not_activated_iv_qrcode)).getDrawable());

        activateAndRetry(serial);
        // The playing URL is the assertion message, so a failure shows which stream played
        // instead.
        assertTrue(playing(), playing().startsWith(server.getBaseUrl()));
    }

    @Test
    public void exitOnTheNotActivatedDialogClosesTheApp() {
        launchNotActivated();
        assertExits(() -> dialog().getActionButton(DialogAction.NEGATIVE).performClick());
    }
}
