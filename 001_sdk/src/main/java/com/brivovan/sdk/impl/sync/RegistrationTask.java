/*
 * Sync task that checks the app key and secret against the host and records in preferences whether
 * the server answered with the status okay. Its priority is the done flag, which only markDone
 * sets.
 */
package com.brivovan.sdk.impl.sync;

import com.brivovan.sdk.impl.http.AppKeyChecker;
import com.brivovan.sdk.impl.error.ApiException;
import com.brivovan.sdk.impl.storage.SdkPreferences;

import java.io.IOException;

public final class RegistrationTask implements SyncTask {
    private AppKeyChecker connection;

    /**
     * Preferences object that receives the app-key result.
     */
    private SdkPreferences listener;
    private boolean done = false;
    private String host;
    private String appKey;
    private String appSecret;


    public RegistrationTask(AppKeyChecker connection, SdkPreferences sp, String host,
                            String appKey, String appSecret) {
        this.listener = sp;
        this.host = host;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.connection = connection;
    }

    public final void markDone() {
        done = true;
    }

    @Override
    public final boolean isPriority() {
        return done;
    }

    @Override
    public final void run() {
        try {
            // Any status other than exactly "okay" stores false. API or I/O failures are only
            // logged and leave the stored status unchanged.
            if (connection.checkAppKey(host, appKey, appSecret).getStatus().equals("okay")) {
                listener.setAppKeyStatus(true);
            } else {
                listener.setAppKeyStatus(false);
            }
        } catch (ApiException e) {
            RegistrationScheduler.LOG.e("Registration failed", e);
        } catch (IOException e) {
            RegistrationScheduler.LOG.e("Registration failed", e);
        }
    }
}
