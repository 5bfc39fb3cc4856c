package com.brivovan.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The abstract base class that is used when implements a configure view of
 * the plugin. Extending this base class and you may retrieve and save the
 * configurable data.
 *
 */
public abstract class BasePluginConfigActivity extends Activity {

	/**
	 * Set only by setResultAndFinish, and checked by finish(); a finish() call from any other path
	 * throws.
	 */
	private boolean mResultSet = false;
	
	/**
	 * The configure view should call this method in override onCreate method
	 * first, since this method will retrieve the configurable data from
	 * current trigger and apply it to sub-class.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String data = this.getIntent().getStringExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA);
		// The subclass gets the stored data as soon as super.onCreate returns. It is null when the
		// launching intent lacks the extra.
		setTriggerConfigData(data);
	}
	
	/**
	 * The configure view should call this method to save the configurable data
	 * to current trigger in the configuration, and finish this view.
	 */
	protected void setResultAndFinish(int resultCode){
		setResultAndFinish(resultCode, new Intent());
	};
	
	private void setResultAndFinish(int resultCode, Intent i){
		String data = this.getTriggerConfigData();
		// An extra already on the intent wins over the subclass value. A null value is not
		// written, so the result then carries no config data.
		if(data != null && i.getStringExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA) == null){
			i.putExtra(NAIntent.INTENT_EXTRA_TRIGGER_CONFIG_DATA, this.getTriggerConfigData());
		}
		super.setResult(resultCode, i);
		// This must be set before finish(), or the overridden finish() throws.
		mResultSet = true;
		finish();
	};
		
	/**
	 * The configure view will override this finish() method since we would
	 * like report all retrieving and saving work is done in the sub-class.
	 * 
	 * @throws RuntimeException when developers forget calling setResultAndFinish(int) method in sub-class. 
	 */
	@Override
	public void finish() {
		if(mResultSet){
			super.finish();
		}else{
			throw new RuntimeException(
					"You need to call setResultAndFinish(resultCode) when using this class to finish.");
		}
	}

	@Override
	public void onBackPressed() {
		// Back still returns the subclass's current data, with RESULT_CANCELED as the code.
		setResultAndFinish(RESULT_CANCELED);
	}
	
	/**
	 * The configure view should get stored configurable data to initialize
	 * the configurable view.
	 * 
	 * @return The stored configurable data for this trigger.
	 */
	public abstract String getTriggerConfigData();

	/**
	 * The configure view should save the changed configurable data to the
	 * trigger in the configuration, the string may be later used in
	 * {@link com.brivovan.sdk.plugin.BasePluginTriggerReceiver#executeTrigger(android.content.Context, String) executeTrigger method}
	 * of the action receiver
	 */
	public abstract void setTriggerConfigData(String data);
}
