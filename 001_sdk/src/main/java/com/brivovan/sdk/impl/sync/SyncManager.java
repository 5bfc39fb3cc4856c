/*
 * Decides when background sync may run and holds the priority and regular task queues that it
 * runs. A connectivity receiver registered in the constructor updates canSync and calls
 * triggerSync. Once the next sync time has passed, triggerSync hands the shared SyncRunnable to
 * the dispatcher, which runs the queues and sets the next time. stop() unregisters the receiver.
 */
package com.brivovan.sdk.impl.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SyncManager {
    static final Logger LOG = new Logger(SyncManager.class);
    SdkPreferences syncPolicy;
    private final Context context;
    final Dispatcher dispatcher;
    boolean onPower = false;
    /**
     * Epoch milliseconds before which triggerSync dispatches nothing. It starts at 0, so the first
     * trigger passes the time check.
     */
    long nextSyncTime = 0;
    private boolean metered = false;
    private final ConnectivityManager connectivityManager;
    /**
     * Set by NetworkChangeReceiver from isNetworkAllowed on each connectivity broadcast.
     */
    boolean canSync;
    boolean pendingSync = false;
    boolean running = false;
    /**
     * Regular tasks run only when onPower is true. Priority tasks run on every sync.
     */
    List regularTasks = new ArrayList();
    List priorityTasks = new ArrayList();
    private final BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);
    private BroadcastReceiver syncReceiver = new NetworkChangeReceiver(this);

    Runnable syncRunnable = new SyncRunnable(this);

    public SyncManager(Context context, SdkPreferences syncPolicy, Dispatcher dispatcher) {
        LOG.d("Building Sync Manager.");
        this.syncPolicy = syncPolicy;
        this.dispatcher = dispatcher;
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Unregisters the connectivity receiver, so a destroyed platform syncs no more. */
    public final void stop() {
        context.unregisterReceiver(networkReceiver);
    }

    private List tasksFor(SyncTask t) {
        // The list is chosen from isPriority at each call, so a task whose priority changes after
        // scheduling is looked up in the other list.
        if (t.isPriority()) {
            return priorityTasks;
        } else {
            return regularTasks;
        }
    }

    public final synchronized boolean contains2(SyncTask syncTask) {
        return tasksFor(syncTask).contains(syncTask);
    }

    /**
     * Adding the same task twice throws IllegalStateException, so callers check contains2 first.
     */
    public final synchronized void schedule(SyncTask syncTask) {
        final List tasks = tasksFor(syncTask);
        if (!tasks.contains(syncTask))
            tasks.add(syncTask);
        else
            throw new IllegalStateException("Task already scheduled.");
    }

    final void triggerSync() {
        LOG.d("Can Sync: ", canSync, " On Power : ", onPower);
        // Both conditions are needed. For example, with canSync true but nextSyncTime still ahead
        // of now, nothing runs until a later trigger.
        if (canSync && System.currentTimeMillis() > nextSyncTime) {
            LOG.d("Scheduling immediate sync.");
            dispatcher.executeInBackground(syncRunnable);
        }
    }

    final boolean isNetworkAllowed() {
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        LOG.d("Network is: ", network);
        if (network == null) {
            LOG.w("Current network is null. Can't sync.");
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Boolean activeNetworkIsMetered = false;

            try {
                // isActiveNetworkMetered is called reflectively. If that call fails, the network
                // counts as unmetered.
                final Method isActiveNetworkMeteredMethod = connectivityManager.getClass().getMethod("isActiveNetworkMetered");
                activeNetworkIsMetered = (Boolean) isActiveNetworkMeteredMethod.invoke(connectivityManager);
            } catch (Exception e) {
                LOG.w("Unable to call isActiveNetworkMetered: ", e);
            }

            LOG.d("On Power: ", onPower);
            LOG.d("On Metered: ", activeNetworkIsMetered);
            LOG.d("Is Connected: ", network.isConnected());
            LOG.d("Is Roaming: ", network.isRoaming());

            // Sync is allowed only on a connected, unmetered, non-roaming network.
            return (!activeNetworkIsMetered && network.isConnected() && !network.isRoaming());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return network.isConnected() && !network.isRoaming();
        } else {
            // Older releases also require the user's background data setting.
            return connectivityManager.getBackgroundDataSetting() && network.isConnected() && !network.isRoaming();
        }
    }
}
