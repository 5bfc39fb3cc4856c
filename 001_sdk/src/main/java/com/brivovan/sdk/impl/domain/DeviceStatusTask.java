package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NADeviceType;

import java.util.List;

/**
 * Updates the connection flag of every device of one type and moves each device to the list of the
 * status it then reads: UNKNOWN while its source is offline.
 */
final class DeviceStatusTask implements Runnable {
    final DeviceRepository repository;
    final NADeviceType deviceType;
    final boolean offlineFlag;

    DeviceStatusTask(DeviceRepository repository, NADeviceType deviceType, boolean offlineFlag) {
        this.repository = repository;
        this.deviceType = deviceType;
        this.offlineFlag = offlineFlag;
    }

    @Override
    public final void run() {
        // Each device leaves the list for its current status before its flag changes, then joins
        // the list of its new status. Listeners are notified once, after the whole loop.
        for (final BrivovanDevice device : (List<BrivovanDevice>) repository.devicesByType.get(deviceType)) {
            ((List) repository.devicesByStatus.get(device.getStatus())).remove(device);
            device.setOffline(offlineFlag);
            ((List) repository.devicesByStatus.get(device.getStatus())).add(device);
        }
        repository.notifyDevicesChanged();
    }
}
