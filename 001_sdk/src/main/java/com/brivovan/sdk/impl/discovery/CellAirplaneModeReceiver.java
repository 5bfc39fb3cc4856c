/*
 * Reacts to airplane mode for the cell source. It flags every stored device of the source's type
 * offline or back online, then stops or restarts listening.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CellAirplaneModeReceiver extends BroadcastReceiver {
    final CellSource owner;

    CellAirplaneModeReceiver(CellSource owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // True when airplane mode turns on; a missing extra is read as off.
            boolean airplaneModeOn = intent.getBooleanExtra("state", false);
            CellSource.LOG.i("Airplane mode changed: ", airplaneModeOn);

            if (airplaneModeOn) {
                CellSource.LOG.i("Airplane mode is ON");

                // Marks the devices offline before listening stops, so their status already reads
                // UNKNOWN.
                owner.deviceStore.updateStatus(owner.getDeviceType(), true);
                // Listening stops while airplane mode is on and resumes when it turns off,
                // whatever the enabled preference says.
                owner.stopListening();
            } else {
                CellSource.LOG.i("Airplane mode is OFF");

                // Clears the offline flag before restarting, so devices read their last known
                // status again.
                owner.deviceStore.updateStatus(owner.getDeviceType(), false);
                owner.startListening();
            }
        }

    }

}
