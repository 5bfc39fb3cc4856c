/*
 * Runnable that ScanManager creates once per scannable and queues in the background; run calls
 * that scannable's start().
 */
package com.brivovan.sdk.impl.scan;

final class ScanStartTask implements Runnable {

    final Scannable scannable;
    final ScanManager manager;

    ScanStartTask(ScanManager manager, Scannable scannable) {
        this.manager = manager;
        this.scannable = scannable;
    }

    public final void run() {
        this.scannable.start();
    }

}
