package com.brivovan.sdk.plugins;

/**
 * Trigger config serialised with Gson; the field names are the JSON keys.
 */
public class WebTriggerData {
    public String url; //Plugin config setting
    public boolean checked; //Open the URL directly instead of through the notification
}
