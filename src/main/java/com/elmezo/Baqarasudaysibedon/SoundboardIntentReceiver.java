/*
 * Receives broadcasts and ignores each one, since onReceive has an empty body.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // does nothing
    }
}
