/*
 * Turns a stored SMS trigger configuration into an outgoing text: executeTrigger parses the JSON
 * with SMSPluginTriggerData.fromJson and, when that gives an object, sends its message to its
 * number.
 */
package com.brivovan.sdk.plugins.sms;

import android.content.Context;
import android.telephony.SmsManager;

import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;
import com.brivovan.sdk.utils.Logger;

public class SMSPluginBroadcastReceiver extends BasePluginTriggerReceiver {

    private static final Logger LOG = new Logger(SMSPluginBroadcastReceiver.class);

	/**
	 * Execute a trigger with a given event
	 * @param triggerData (need to be converted with fromJson method)
	 */
	@Override
	public void executeTrigger(Context context, String triggerData) {
		
		SMSPluginTriggerData data = SMSPluginTriggerData.fromJson(triggerData);
		
		if(data!=null){
			sendSMS(data.getReceivingNumber(), data.getMessage());
		}
	}
	
	private void sendSMS(String phoneNumber, String message) {
        LOG.d("Sending SMS to ", phoneNumber, ", with message ", message);

		SmsManager sm = SmsManager.getDefault();
		// A null service center uses the default one, and null intents mean no sent or delivery
		// result comes back.
		sm.sendTextMessage(phoneNumber, null, message, null, null);
	}
}
