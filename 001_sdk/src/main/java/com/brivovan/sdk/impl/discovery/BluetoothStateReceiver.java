/*
 * Turns Bluetooth adapter state broadcasts into start and stop calls on its BluetoothSource.
 */
package com.brivovan.sdk.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for Bluetooth being turned on or off to start or stop scanning.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {

	final BluetoothSource owner;

	BluetoothStateReceiver(BluetoothSource owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, final Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// ERROR is the default, so an intent without the state extra matches neither branch;
			// intermediate states such as turning on are ignored too.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (BluetoothAdapter.STATE_ON == state) {
				// Turning Bluetooth on restarts listening only when the source is allowed, while
				// turning it off always stops it.
				if (owner.isAllowed()) {
					owner.startListening();
				}
			} else if (BluetoothAdapter.STATE_OFF == state) {
				owner.stopListening();
			}
		}
	}
}
