/*
 * Starts MainActivity in a new task whenever this receiver gets a broadcast and the saved
 * start-after-boot preference is on. The intent's action is not checked.
 */
package com.lorranix.ngplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.activity.MainActivity;

public class StartActivityAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPrefs.getInstance().isStartAfterBoot()) {

            Intent startIntent = new Intent(context, MainActivity.class);
            // Required because a receiver's context is not an Activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);

        }
    }
}
