/*
 * Keeps one shared app-key registration task and schedules it with the sync manager unless it is
 * already queued.
 */
package com.brivovan.sdk.impl.sync;

import com.brivovan.sdk.impl.http.AppKeyChecker;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.utils.Logger;

public class RegistrationScheduler  {
    static final Logger LOG = new Logger(RegistrationScheduler.class);

    private static RegistrationTask task;


    public static void register(AppKeyChecker connection, SyncManager syncMgr, SdkPreferences sp, String host, String appKey, String appSecret) {
        if (task == null) {
            // The task is created only on the first call, so later calls reuse it and ignore their
            // arguments. markDone makes isPriority true, which places the task in the priority
            // list.
            task = new RegistrationTask(connection, sp, host, appKey, appSecret);
            task.markDone();
        }
        boolean pending = syncMgr.contains2(task); // don't schedule multiple events.
        if (!pending)
            syncMgr.schedule(task);
    }
}
