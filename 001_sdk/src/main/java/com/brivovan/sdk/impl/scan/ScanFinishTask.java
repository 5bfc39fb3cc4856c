/*
 * Background step queued by finishScan: deduplicates the scanner's hits, then notifies its
 * listeners.
 */
package com.brivovan.sdk.impl.scan;

final class ScanFinishTask implements Runnable {

    final AbstractScanner scanner;

    ScanFinishTask(AbstractScanner scanner) {
        this.scanner = scanner;
    }

    public final void run() {
        AbstractScanner.log.d("Processing Scan Results");

        this.scanner.processResults();

        AbstractScanner.log.d("Calling on finish listeners.");
        AbstractScanner.notifyListeners(scanner.listeners, scanner.results);
        // Cleared last, so isScanning stays true while listeners run.
        this.scanner.scanning = false;
    }
}
