/*
 * Checks two AppUtils helpers. The serial formatter splits a 16-character serial into four groups
 * joined by " - " and passes any other length, or null, through unchanged. The device-key check
 * holds only while the stored 32-character key still matches, and it replaces a key that doesn't
 * match.
 */
package com.lorranix.ngplayer;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.AppUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppUtilsTest extends AppTestBase {

    @Test
    public void formatSerialGroupsSixteenCharactersInFoursAndLeavesOthers() {
        assertEquals("00AB - 12CD - 34EF - 5678", AppUtils.formatSerial("00AB12CD34EF5678"));
        // Fifteen characters come back unchanged, so the grouping needs exactly sixteen.
        assertEquals("00AB12CD34EF567", AppUtils.formatSerial("00AB12CD34EF567"));
        assertNull(AppUtils.formatSerial(null));
    }

    @Test
    public void isSerialChangedHoldsOnlyWhileTheStoredKeyMatchesAndStoresANewOne() {
        // The first call answers false but leaves a 32-character key behind, which the second call
        // then finds matching.
        assertFalse(AppUtils.isSerialChanged());
        String key = AppPrefs.getInstance().getDeviceKey();
        assertEquals(32, key.length());
        assertTrue(AppUtils.isSerialChanged());

        // A foreign key fails the check once and is overwritten with the very key stored before.
        AppPrefs.getInstance().setDeviceKey("an older build's key");
        assertFalse(AppUtils.isSerialChanged());
        assertEquals(key, AppPrefs.getInstance().getDeviceKey());
    }
}
