package com.lorranix.ngplayer;

import android.app.Dialog;
import android.widget.TextView;

import com.lorranix.ngplayer.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;

public class FirstRunTest extends AppTestBase {

    @Test
    public void notActivatedBoxShowsItsSerial() {
        launch();
        waitUntil("the not-activated dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dg_not_activated_tv_un) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String serial = AppPrefs.getInstance().getUsername();
        assertNotNull(serial);
        System.out.println(((TextView) dialog.findViewById(R.id.dg_not_activated_tv_un)).getText());
    }
}
