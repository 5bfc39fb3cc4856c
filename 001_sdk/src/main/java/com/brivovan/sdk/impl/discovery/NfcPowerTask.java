/*
 * Fades a scanned NFC tag out: while it has more than one power bar, each run removes one bar and
 * schedules itself again after the NFC timeout; otherwise the run removes the tag's devices.
 */
package com.brivovan.sdk.impl.discovery;

import com.brivovan.sdk.impl.domain.BrivovanDevice;

import java.util.List;

final class NfcPowerTask implements Runnable {

    final BrivovanDevice tag;
    final List devices;
    final NfcTagTask owner;

    NfcPowerTask(NfcTagTask owner, BrivovanDevice tag, List<BrivovanDevice> devices) {
        this.owner = owner;
        this.tag = tag;
        this.devices = devices;
    }

    @Override
    public final void run() {

        // on linear degredation it will take 5 cycles to fade out
        int remainingPower = tag.getPowerbars();

        if (remainingPower > 1) {
            // Starting from 5 bars, the runs leave 4, 3, 2 and 1, and the fifth run removes the
            // tag, five timeouts after it was published.
            owner.owner.executor.scheduleWithDelay(this, owner.owner.policy.getNfcTimeout());
            this.tag.setPowerbars(remainingPower - 1);
            this.tag.refresh(owner.owner.context);
        } else {
            // completely fade out tag
            owner.owner.removeDevices(devices);
        }
    }

}
