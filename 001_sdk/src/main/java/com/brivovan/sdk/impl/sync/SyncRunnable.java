/*
 * Runs one sync pass on a background thread. Priority tasks always run, and regular tasks run only
 * while onPower is set. Each task's exception is logged so the remaining tasks still run. After a
 * pass it stores the finish time and schedules itself again one sync interval later. running is
 * true during run, and threads waiting on this runnable are woken at the end.
 */
package com.brivovan.sdk.impl.sync;

import android.text.format.DateUtils;

/**
 * Perform Sync work in Background.
 *
 */
final class SyncRunnable implements Runnable {
    final SyncManager manager;

    SyncRunnable(SyncManager syncManager) {
        manager = syncManager;
    }

    @Override
    public final synchronized void run() {
        manager.running = true;
        SyncManager.LOG.d("Running Sync: ", manager.canSync);
        // With neither a pending sync nor network permission, nothing runs and no next pass is
        // scheduled.
        if (!manager.pendingSync && !manager.canSync) {
            SyncManager.LOG.d("Not possible to sync now. Will run ASAP.");
        } else {
            SyncManager.LOG.d("Running synchronization.");
            for (final Object o : manager.priorityTasks) {
                final SyncTask task = (SyncTask) o;
                try {
                    SyncManager.LOG.d("Running priority task: ", task);
                    task.run();
                } catch (final Exception e) {
                    SyncManager.LOG.e("Error with sync task. ", e);
                }
            }

            // Regular tasks only run while the device is charging.
            if (manager.onPower)
                for (Object o : manager.regularTasks) {
                    final SyncTask task = (SyncTask) o;
                    try {
                        SyncManager.LOG.d("Running task: ", task);
                        task.run();
                    } catch (final Exception e) {
                        SyncManager.LOG.e("Error with sync task. ", e);
                    }
                }

            SyncManager.LOG.d("Synchronization Finished.");

            final long time = System.currentTimeMillis();
            manager.syncPolicy.setLastSync(time);
            manager.nextSyncTime = time + (DateUtils.MINUTE_IN_MILLIS * manager.syncPolicy.getSyncInterval());
            SyncManager.LOG.d("Scheduling periodic sync: ", manager.nextSyncTime);
            // The delay is in seconds. For example, a 15-minute interval puts nextSyncTime 900000
            // ms ahead, so the delay is 900, or 899 if a millisecond has passed before this line.
            final long delay = (manager.nextSyncTime - System.currentTimeMillis()) / DateUtils.SECOND_IN_MILLIS;
            manager.dispatcher.scheduleWithDelay(manager.syncRunnable, delay);
            manager.pendingSync = false;
        }

        SyncManager.LOG.d("Sync Finished.");
        manager.running = false;
        this.notifyAll();
    }
}
