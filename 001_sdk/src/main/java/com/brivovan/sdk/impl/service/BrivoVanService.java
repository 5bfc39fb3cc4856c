/*
 * Android service tied to the platform's lifetime: creation starts the active devices of an
 * initialized platform, and destruction destroys the platform unless setSkipDestroy was called
 * beforehand.
 */
package com.brivovan.sdk.impl.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.utils.Logger;

public class  BrivoVanService extends Service{

    private static final Logger log = new Logger(BrivoVanService.class);
    /**
     * Static, so one call to setSkipDestroy covers the next onDestroy of any instance.
     */
    private static boolean skipDestroy = false;

    public static void setSkipDestroy() {
        skipDestroy = true;
    }

    public void onCreate() {
        super.onCreate();

        if(NAPlatform.isInitialized(getApplicationContext())){
            PlatformImpl instance = (PlatformImpl) NAPlatform.get(getApplicationContext());
            // When the service is created with the platform already initialized, scanning starts
            // and every allowed device type starts listening.
            instance.startActiveDevices();
        }
    }

    public void onDestroy() {
        try{
            // With skipDestroy set, this destroy leaves the platform running.
            if(NAPlatform.isInitialized(getApplicationContext()) && !skipDestroy) {
                NAPlatform.destroy(getApplicationContext());
            }
        }catch(IllegalStateException e ){
            // An IllegalStateException from the check or the destroy is logged as a warning, and
            // the rest of onDestroy still runs.
            log.w("Ignoring platform not being initialized while destroying.");
        }

        // Reset even when the destroy was skipped, so the skip applies to one destroy only.
        skipDestroy = false;
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // A plain Binder that exposes no methods to clients.
        return new Binder();
    }

}
