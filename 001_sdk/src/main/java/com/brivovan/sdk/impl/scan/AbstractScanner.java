/*
 * Base class for scanners that gather devices during one scan pass and hand a deduplicated list to
 * listeners. start() checks canScan(), clears the raw hit list, sets the scanning flag and calls
 * the subclass's doScan(). The subclass reports hits through onDeviceFound() and ends the pass
 * with finishScan(), which queues a ScanFinishTask on the dispatcher's background executor. That
 * task runs processResults(), notifies listeners and clears the flag. foundDevices holds raw hits
 * for the current pass, while results holds the last processed list and is replaced, not edited,
 * by processResults() and reset().
 */
package com.brivovan.sdk.impl.scan;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractScanner implements Scannable {

    static final Logger log = new Logger(AbstractScanner.class);

    private final Dispatcher       dispatcher;
    /**
     * Raw hits for the current pass, duplicates included; filled by onDeviceFound and emptied by
     * start, reset and processResults.
     */
    private          List          foundDevices = Collections.synchronizedList(new ArrayList());

    /**
     * Package access so ScanFinishTask can clear it once listeners have been called.
     */
    boolean scanning;
    protected List listeners    = Collections.synchronizedList(new ArrayList());
    List results = Collections.synchronizedList(new ArrayList());


    protected AbstractScanner(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected abstract void doScan();

    public abstract boolean isAvailable();

    /** Registers the receivers that feed this scanner; prepare() runs it, release() undoes it. */
    public abstract void registerReceivers();

    public abstract void unregisterReceivers();

    @Override
    public final void prepare() {
        registerReceivers();
    }

    @Override
    public final void release() {
        unregisterReceivers();
    }

    @Override
    public boolean canScan() {
        return isAvailable();
    }

    @Override
    public final void reset() {
        foundDevices.clear();
        results = Collections.synchronizedList(new ArrayList());
    }

    @Override
    public final boolean stop() {
        scanning = false;
        return true;
    }

    @Override
    public final boolean start() {
        if (canScan()) {
            log.d("Starting scan: ", this);
            // Hits left over from a pass that never reached finishScan are dropped here.
            foundDevices.clear();
            scanning = true;
            doScan();
            return true;
        }

        return false;
    }

    @Override
    public final boolean isScanning() {
        return scanning;
    }

    public final void onDeviceFound(BrivovanDevice device) {
        // Devices whose isSignalSufficient() is false are logged at info level and discarded.
        if(device.isSignalSufficient()) {
            foundDevices.add(device);
        }else{
            log.i("Found a new device but its signal ", device.getSignalStrength(), " is too weak : ", device.getName());
        }
    }

    public final void finishScan() {
        log.d("Scan Finished: ", this);
        // Processing runs off the caller's thread, and isScanning stays true until that task ends.
        dispatcher.executeInBackground(new ScanFinishTask(this));
    }

    final void processResults() {
        // Keyed by getId(), so a later hit replaces an earlier one with the same id: hits A1, B,
        // A2 with A1 and A2 sharing an id give two entries, and A2 is kept. Output order follows
        // HashMap iteration, not discovery order.
        Map devicesById = new HashMap();
        for (Object element : this.foundDevices) {
            BrivovanDevice device = (BrivovanDevice) element;
            devicesById.put(device.getId(), device);
        }

        List deduplicated = Collections.synchronizedList(new ArrayList());
        deduplicated.addAll(devicesById.values());

        // Replaced rather than cleared, so a list returned earlier by getResults keeps its old
        // contents.
        results = deduplicated;
        this.foundDevices.clear();

        log.devices("ScanResult: Final list after removing duplicate devices ", results);
    }

    public final List getResults() {
        log.devices("ScanResult: Returning result set for scan ", results);
        return results;
    }

    public final void addListener(ScanListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Static and given both lists, so ScanFinishTask can pass in the scanner's fields.
     */
    static void notifyListeners(List listeners, List results) {
        for (Iterator iter = new ArrayList(listeners).iterator(); iter.hasNext();) {
            ScanListener listener = (ScanListener) iter.next();
            // Copies let listeners change the listener list from inside onResults()
            listener.onResults(new ArrayList(results));
        }
    }

}
