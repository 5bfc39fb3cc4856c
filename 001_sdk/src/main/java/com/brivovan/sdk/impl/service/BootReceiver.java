package com.brivovan.sdk.impl.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Reacts only to boot completion, which starts BrivoVanService. Every other action is
        // ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

            Intent startIntent = new Intent(context, BrivoVanService.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(startIntent);

        }
    }
}
