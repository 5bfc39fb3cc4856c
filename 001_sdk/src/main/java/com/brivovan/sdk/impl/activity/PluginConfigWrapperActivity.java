/*
 * Wraps a plugin's configuration activity: it takes the config intent, action identifier and
 * trigger data as extras, runs the config activity for a result, and saves the returned
 * configuration on that action. onCreate keeps the config intent only if it resolves to an
 * exported activity, and finishes at once otherwise. onResume launches it, and onActivityResult
 * stores the result and passes the result code back to this activity's caller.
 */
package com.brivovan.sdk.impl.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.LayoutResourceIds;
import com.brivovan.sdk.impl.domain.BrivovanAction;
import com.brivovan.sdk.utils.Logger;

public class PluginConfigWrapperActivity extends Activity {
	private static final Logger log = new Logger(PluginConfigWrapperActivity.class);
	private Intent configIntent;
	private int requestCode;
	private String actionIdentifier;
	private String pluginName;
	private String triggerConfigData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		this.triggerConfigData = intent.getStringExtra("TRIGGER_CONFIG_DATA");
		this.actionIdentifier = intent.getStringExtra("ACTION_IDENTIFIER");
		pluginName = intent.getStringExtra("PLUGIN");
		configIntent = intent.getParcelableExtra("CONFIG_INTENT");
		if (configIntent != null) {
			configIntent = toExportedActivityIntent(configIntent);
		}
		if (configIntent != null) {
			configIntent.putExtra("TRIGGER_CONFIG_DATA", triggerConfigData);
			// This request code is the one passed to startActivityForResult in onResume.
			requestCode = 1;
			log.d("plugin : ", pluginName, " successfully figured out pluginIntent , ", configIntent.toURI());
		} else {
			log.d("Finishing activity");
			finish();
		}
	}

	/**
	 * Returns the same intent with the URI read and write grant flags removed. Returns null when
	 * the intent resolves to no activity, to one with no activityInfo, or to an unexported one.
	 */
	private Intent toExportedActivityIntent(final Intent target) {
		final ResolveInfo ri = getPackageManager().resolveActivity(target, 0);
		if (ri == null || ri.activityInfo == null || !ri.activityInfo.exported) {
			log.d("Config intent does not resolve to an exported activity: ", target);
			return null;
		}
		// With the grant flags cleared, launching the intent gives the target no URI read or write
		// access through them.
		target.setFlags(target.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		return target;
	}

	@Override
	public void onResume() {
		log.d("onResume.");
		super.onResume();
		if (configIntent != null) {
			log.d("Launching Activity:", configIntent, " ", requestCode);
			try {
				startActivityForResult(configIntent, requestCode);
				// The field is cleared only after a successful launch, so a later resume does not
				// start the config activity twice. After a failure the intent is kept and the next
				// onResume tries again.
				configIntent = null;
			} catch (Exception e) {
				log.e("Error opening config activity: ", e);
				Toast.makeText(this, LayoutResourceIds.pluginConfigError, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.d("onActivityResult: ", requestCode, " ", resultCode, " ", data);
		// actionIdentifier comes from the starting intent's extras. The cast assumes the platform
		// returns a BrivovanAction for it.
		final BrivovanAction action = (BrivovanAction) NAPlatform.get(this).getAction(actionIdentifier);

		switch (resultCode) {
		case RESULT_OK: {
			log.d("RESULT_OK: Registering action for Plugin : ", ", mPluginName : ", pluginName, ", and intent : ", data);
			// On RESULT_OK the configuration is read from the returned intent's
			// TRIGGER_CONFIG_DATA extra; a plugin that returns no intent saves none.
			action.saveConfiguration(this, data == null ? null : data.getStringExtra("TRIGGER_CONFIG_DATA"));
			break;
		}
		case RESULT_CANCELED: {
			log.d("RESULT_CANCELED: Not registering action for : ", ", mPluginName : ", pluginName, ", and intent : ", data);
			break;
		}

		default: {
			break;
		}
		}
		// The result code is forwarded unchanged, including codes other than OK and canceled,
		// which save nothing.
		this.setResult(resultCode);
		this.finish();
	}
}
