/*
 * Gives plugins a configure step that ends at once. The base class's onCreate runs first, then the
 * result is sent and the screen closes, and the config data accessors are no-ops.
 */
package com.brivovan.sdk.plugin;

import android.os.Bundle;

/**
 * The configure view of a plugin that needs no configuration. Extending this
 * class with an empty body is enough: the view reports RESULT_OK without any
 * configurable data and finishes as soon as it is created.
 */
public class BasePluginNoConfigRequiredActivity extends BasePluginConfigActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires super.onCreate, and calling it first lets the base class set up before
		// the result is sent.
		super.onCreate(savedInstanceState);
		setResultAndFinish(RESULT_OK);
	}

	@Override
	public String getTriggerConfigData() {
		// Null keeps the config data extra off the result.
		return null;
	}

	@Override
	public void setTriggerConfigData(String data) {
		// Nothing to configure.
	}
}
