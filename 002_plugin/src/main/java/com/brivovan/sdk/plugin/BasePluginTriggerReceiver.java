package com.brivovan.sdk.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * The abstract base class that is used create a trigger receiver. You should
 * extend this class and implement your code in 
 * {@link #executeTrigger(Context, String) executeTrigger method}
 *
 */
public abstract class BasePluginTriggerReceiver extends BroadcastReceiver {

	/**
	 * These fields are overwritten on each onReceive, and the notification helpers read them.
	 */
	private Context mContext;
	private int mNotificationIconId;
	private String mTriggerData;
	private String mPluginDisplayName;
	private String mActionName;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras come back as null strings and icon 0.
		mTriggerData = intent.getStringExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA);
		mPluginDisplayName = intent.getStringExtra(NAIntent.INTENT_EXTRA_PLUGIN_NAME);
		mNotificationIconId = intent.getIntExtra(NAIntent.INTENT_EXTRA_ICON_RESOURCE, 0);
		mActionName = intent.getStringExtra(NAIntent.INTENT_EXTRA_ACTION_NAME);
		// Notifications and getContext use the application context. executeTrigger still gets the
		// context passed to onReceive.
		mContext = context.getApplicationContext();
		// wrap the exception to prevent service broke down.
		// this exception will not occur in compile time.
		try {
			// Any Exception, from the trigger or from the success notification, ends in a failure
			// notification. Errors are not caught.
			executeTrigger(context, mTriggerData);
			sendSuccessNotification();
		} catch (Exception e) {
			sendFailureNotification();
		}
	}

	protected abstract void executeTrigger(Context context, String configData);

	/**
	 * Get the work context originated from the onReceive method.
	 * 
	 * @return The application context.
	 */
	protected Context getContext(){
		return mContext;
	}
	
	/**
	 * Display a notification to the user when action completed.Developers may show 
	 * different message content on failure or success, so this method provides 
	 * entry to that information.
	 */
	protected final void displayNotification(String contentTitle, String contentText, String tickerText, int id) {
		PendingIntent pendingIntent = getNotificationPendingIntent(mContext, mTriggerData);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// Zero means the icon extra was absent, so the app's own icon is used.
		if(mNotificationIconId != 0){
			builder.setSmallIcon(mNotificationIconId);
		}else{
			builder.setSmallIcon(mContext.getApplicationInfo().icon);
		}
		
		builder.setTicker(tickerText); 
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	};
	
	private final void sendSuccessNotification() {
		String msg = "Triggering Action: " + mActionName;
		// With no plugin-name extra, concatenation puts "null" at the start of the title.
		String title = mPluginDisplayName + " " + mContext.getString(R.string.plugin_executed);
		String ticker = title + ". " + msg;
		
		// The ID comes from the class name, so success and failure notifications of one receiver
		// class replace each other in the same slot.
		int notificationID = getClass().getName().hashCode();
		displayNotification(title, msg, ticker, notificationID);
	}
	
	private final void sendFailureNotification() {
		String msg = "Triggering Action: " + mActionName;
		String title = mPluginDisplayName + mContext.getString(R.string.plugin_failed);
		String ticker = title + ". " + msg;
		
		int notificationID = getClass().getName().hashCode();
		displayNotification(title, msg, ticker, notificationID);
	}
	
	/**
	 * Create a pending intent when clicking notification bar.
	 * You could override this method for calling a specific activity.
	 * 
	 * @param context Application context.
	 * @param triggerData Configured data from trigger configuration.
	 * @return Pending intent
	 */
	protected PendingIntent getNotificationPendingIntent(Context context, String triggerData){
		Intent i = new Intent();
		i.setAction("brivovan.DeviceDetailActivity");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, 0, i, 0);
	}
}
