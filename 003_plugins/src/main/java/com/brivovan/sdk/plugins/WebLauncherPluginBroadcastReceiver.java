/*
 * Opens a configured web page when a plugin trigger fires. Both overrides parse the same JSON
 * trigger string into WebTriggerData. executeTrigger starts a VIEW activity for the URL at once
 * when the checked flag is set. getNotificationPendingIntent builds a pending VIEW intent only
 * when the flag is clear, so in that case the page opens from the notification.
 */
package com.brivovan.sdk.plugins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;
import com.brivovan.sdk.utils.Logger;

public class WebLauncherPluginBroadcastReceiver extends BasePluginTriggerReceiver{
    private static final Logger LOG = new Logger(WebLauncherPluginBroadcastReceiver.class);

    @Override
    protected void executeTrigger(Context context, String triggerData) {
        try {
            WebTriggerData data = new Gson().fromJson(triggerData, WebTriggerData.class);
            if(data.checked){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
                // A broadcast receiver's context is not an Activity, and starting an activity from
                // such a context needs NEW_TASK.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            }
        } catch (JsonParseException e) {
            LOG.e("failed to parse data", e);
        }
    }

    @Override
    protected PendingIntent getNotificationPendingIntent(Context context, String triggerData) {
        try {
            WebTriggerData data = new Gson().fromJson(triggerData, WebTriggerData.class);
            // When checked, executeTrigger has already opened the page, so the notification keeps
            // the base behaviour; so does a trigger without data.
            if(data == null || data.checked)
                return super.getNotificationPendingIntent(context, triggerData);
            else{
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code and flags are 0. Intents that differ only in their data URI still
                // count as different, so each URL gets its own PendingIntent, while a matching
                // existing one is reused as is.
                return PendingIntent.getActivity(context, 0, browserIntent, 0);
            }
        } catch (JsonParseException e) {
            LOG.e("failed to parse data", e);
            return null;
        }
    }

}
