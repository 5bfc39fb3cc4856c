/*
 * Receives NFC tag intents, passes them to the platform's NFC device handler, then starts the
 * app's launcher activity and closes itself.
 */
package com.brivovan.sdk.impl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.discovery.NfcSource;
import com.brivovan.sdk.utils.Logger;

public class NFCReceiverActivity extends Activity {
	private final static Logger log = new Logger(NFCReceiverActivity.class);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		final String action = getIntent().getAction();

		// Only tag-discovered or tech-discovered actions are forwarded. Any other action, or none,
		// goes straight to the relaunch.
		if (action != null &&
				(action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED))) {

			final Context context = getApplicationContext();
			final Intent intent = getIntent();

			// The casts assume the platform object is a PlatformImpl and that the NFC handler is
			// an NfcSource. Otherwise a ClassCastException is thrown.
			final NfcSource nfcSource = (NfcSource) ((PlatformImpl) NAPlatform.get(context)).getComponents().getDeviceHandler(NADeviceType.NFC);
			nfcSource.handleIntent(intent);
		}

		log.d("PROCESSED THE NFC INTENT!");


		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		// Calling finish() right after launching removes this translucent activity, so only the
		// launched app stays on the back stack.
		startActivity(intent);
		finish();
	};
}
