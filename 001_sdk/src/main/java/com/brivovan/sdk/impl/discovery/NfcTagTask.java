/*
 * Handles one NFC intent on a background thread. For a tag, technology or NDEF discovery that
 * carries a tag id, it gets or creates the tag device keyed by the Base64 of the id and named from
 * a word pair. It then sets five power bars, publishes the tag and schedules an NfcPowerTask that
 * fades it out. A null action, another action or a missing id does nothing.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Base64;

import com.brivovan.sdk.impl.StringResourceIds;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.NfcDevice;

import java.util.ArrayList;
import java.util.List;

final class NfcTagTask implements Runnable {
    final NfcSource owner;
    final Intent intent;

    NfcTagTask(NfcSource owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void run() {
        String action = intent.getAction();

        if (action == null) {
            return;
        }
        // little tracer
        NfcSource.LOG.d("Process NFC Intent: ", intent.toString());

        // Action names are compared ignoring case.
        if (action.equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED)
                || action.equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED)
                || action.equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED)) {

            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            NfcSource.LOG.d("Process NFC ID: ", id);
            if (id != null) {
                // The id bytes become the device key in Base64, so distinct ids give distinct keys.
                BrivovanDevice tag = NfcDevice.getOrCreate(owner.context, Base64.encodeToString(id, Base64.NO_WRAP), buildName(owner,id));
                // preliminary set this device to 5 powerbars
                tag.setPowerbars(5);

                List<BrivovanDevice> devices = new ArrayList<BrivovanDevice>();
                devices.add(tag);

                // connect and measure
                owner.publishDevices(devices);

                // now apply power tasks
                int timeout = owner.policy.getNfcTimeout();

                NfcPowerTask powerCycle = new NfcPowerTask(this, tag, devices);
                // The first fade step runs one NFC timeout after publishing.
                owner.executor.scheduleWithDelay(powerCycle, timeout);

            }
        }
    }

    /**
     * Picks an adjective and a noun at the same index, so equal ids get the same name.
     */
    private static String buildName(final NfcSource owner, byte[] id) {
        // sum up the id bytes to pick a name pair

        int entropy = 0;

        for (byte b : id) {
            entropy = entropy + b;
        }

        // Java bytes are signed, so the sum can be negative; for example, bytes -3 and 1 sum to
        // -2, which becomes 2.
        if (entropy < 0) {
            entropy = Math.abs(entropy);
        }

        String[] adj = owner.context.getResources().getStringArray(StringResourceIds.adjectives);
        String[] nouns = owner.context.getResources().getStringArray(StringResourceIds.nouns);

        // Keeps the index within both arrays: with 10 adjectives and 8 nouns, a sum of 19 gives
        // index 3.
        int p1 = entropy % Math.min(adj.length, nouns.length);

        return adj[p1] + " " + nouns[p1];
    }

}
