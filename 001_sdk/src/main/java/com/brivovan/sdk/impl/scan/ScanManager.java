/*
 * Schedules repeated scans with a repeating RTC_WAKEUP alarm whose broadcast reaches
 * AlarmReceiver, which calls start() on the platform's ScanManager. The first start() only arms
 * the alarm; each later start(), one per alarm tick, runs resumeScannables, which queues a
 * background ScanStartTask for every registered scannable that is enabled and not scanning.
 * scanners maps each Scannable to its one ScanStartTask, built when it is added and reused on
 * every tick. The public methods and resumeScannables are synchronized on the manager, so started
 * and the map change under one lock.
 */
package com.brivovan.sdk.impl.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {

    static final Logger log = new Logger(ScanManager.class);

    private final SdkPreferences   config;
    private final AlarmManager     alarmManager;
    private final PendingIntent    pendingIntent;
    private final Dispatcher       executor;
    /**
     * Keys are registered Scannables; values are their ScanStartTask, run by startScannable.
     */
    private final Map              scanners = new HashMap();

    /**
     * While false, addScannable registers a scannable without launching it.
     */
    private boolean started = false;

    public ScanManager(final Context applicationContext, final SdkPreferences config, Dispatcher executor) {
        log.d("Constructing.");
        this.alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
        this.config = config;
        this.pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, new Intent(applicationContext, AlarmReceiver.class), 0);
        this.executor = executor;
    }

    public final synchronized void stop() {
        log.d("Stoppping...");
        started = false;

        // Only scannables that are scanning get stop(); all stay registered, so a later start and
        // tick resume them.
        for (Object element : scanners.entrySet()) {
            stopScannable((Scannable) ((Map.Entry)element).getKey());
        }

        // Ends further ticks; because started is now false, the next start() arms the alarm again.
        alarmManager.cancel(pendingIntent);
        log.d("Stopped.");
    }

    public final synchronized void start() {
        if (!started) {
            log.d("Starting...");
            started = true;

            // Trigger time is now, so the first tick follows at once and its start() call, with
            // started already true, launches the enabled scannables; later ticks repeat every
            // config.getScanInterval() milliseconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), config.getScanInterval(), pendingIntent);
            log.d("Started.");
        } else {
            log.d("Already started, hurrying up scans...");
            resumeScannables();
        }
    }

    public final synchronized void addScannable(Scannable scannable) {
        // Keys compare by equals and hashCode, so each scannable can be registered once.
        if (scanners.containsKey(scannable)) {
            throw new IllegalArgumentException("Scannable already added.");
        }

        log.d("Adding Scanner: ", scannable);
        ScanStartTask startTask = new ScanStartTask(this, scannable);
        scanners.put(scannable, startTask);

        // Runs at once only if the manager is already started.
        startScannable(scannable);
    }

    public final synchronized void removeScannable(Scannable scannable) {
        if (scanners.containsKey(scannable)) {
            log.d("Removing Scannable: ", scannable);
            // Removed before stopping, so a following tick cannot relaunch it.
            scanners.remove(scannable);
            stopScannable(scannable);
        }
    }

    private static void stopScannable(Scannable scannable) {
        if (scannable.isScanning()) {
            log.d("Stopping Scannable: ", scannable);
            scannable.stop();
        }
    }

    private void startScannable(Scannable scannable) {
        if (started) {
            log.d("Starting Scannable: ", scannable);
            // Calls the scannable's start() on the dispatcher's background executor; one whose
            // canScan() is false just returns false there.
            executor.executeInBackground((Runnable) scanners.get(scannable));
        }
    }

    /**
     * Called from start() while it holds the lock; Java monitors are re-entrant, so this does not
     * block.
     */
    private synchronized void resumeScannables() {
        for (Object element : scanners.keySet()) {
            Scannable scannable = (Scannable) element;
            // A tick skips disabled scannables and any that report isScanning() true.
            if (!scannable.isScanning() && scannable.isEnabled()) {
                startScannable(scannable);
            }
        }
    }

    /**
     * Static nested class, so it holds no ScanManager and looks up the current one through
     * NAPlatform on each broadcast.
     */
    public static class AlarmReceiver
      extends BroadcastReceiver
    {
      public void onReceive(Context context, Intent intent)
      {
        ScanManager.log.d("Got Alarm. Starting Scan.");

        // If the platform is not initialized, this tick does nothing.
        if(NAPlatform.isInitialized(context)){
          ((PlatformImpl) NAPlatform.get(context)).getComponents().getScanManager().start();
        }

        ScanManager.log.d("Receiver finished.");
      }
    }
}
