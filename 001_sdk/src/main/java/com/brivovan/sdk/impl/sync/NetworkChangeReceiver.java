/*
 * Reacts to each connectivity broadcast by recomputing whether the network allows syncing, then
 * asking the manager to sync.
 */
package com.brivovan.sdk.impl.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkChangeReceiver extends BroadcastReceiver {
    final SyncManager syncManager;

    NetworkChangeReceiver(final SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // canSync must be updated first because triggerSync reads it.
        syncManager.canSync = syncManager.isNetworkAllowed();
        syncManager.triggerSync();
    }
}
