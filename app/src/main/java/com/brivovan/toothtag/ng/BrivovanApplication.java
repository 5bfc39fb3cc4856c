/*
 * Initializes the SDK platform when the app process starts, passing the key from the app's
 * resources and enabling every device type the SDK defines.
 */
package com.brivovan.toothtag.ng;

import android.app.Application;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;

import java.util.Arrays;

/**
 * The app's start: initializes the platform with every device type enabled.
 */
public class BrivovanApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		NAPlatform.initialize(this, getString(R.string.app_key), Arrays.asList(NADeviceType.values()));
	}
}
