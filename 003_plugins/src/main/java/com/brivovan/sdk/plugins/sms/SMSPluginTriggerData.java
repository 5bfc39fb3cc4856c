/*
 * Carries the SMS trigger's receiving number and message text and converts them to and from JSON
 * with Gson, which maps the two private fields by name. fromJson returns null for null input,
 * which callers treat as no configuration.
 */
package com.brivovan.sdk.plugins.sms;

import com.google.gson.Gson;

/**
 * A helper class to turn plugin trigger configurations to/from JSON format.
 */
public class SMSPluginTriggerData {
	
	private String receivingNumber;
	private String message;
	
	public void setReceivingNumber(String number){
		receivingNumber = number;
	}
	
	/**
	 * @return The user-configured receiving number for SMS plugin trigger.
	 */
	public String getReceivingNumber(){
		return receivingNumber;
	}
	
	public void setMessage(String msg){
		message = msg;
	}
	
	public String getMessage(){
		return message;
	}
	
	public String toJson()
	{
	    Gson gson = new Gson();
	    return gson.toJson(this);
	}
	
	public static SMSPluginTriggerData fromJson(String data)
	{
		if (data != null)
		{
		    Gson gson = new Gson();
		    // Fields missing from the JSON stay null.
		    return gson.fromJson(data, SMSPluginTriggerData.class);
		} else {
			return null;
		}
	}

}
