package com.brivovan.sdk.plugins.vibrate;

import com.brivovan.sdk.plugin.BasePluginNoConfigRequiredActivity;

/**
 * A trigger plugin that makes Android device vibrate.
 */
public class VibratePluginConfigActivity extends BasePluginNoConfigRequiredActivity {
	
}
