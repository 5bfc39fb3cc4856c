package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceType;

import java.util.List;

/**
 * Updates the connection flag of every device of one type and moves each device to the list of the
 * status it then reads: UNKNOWN while its source is offline.
 */
final class DeviceStatusTask implements Runnable {
    final DeviceRepository owner;
    final NADeviceType deviceType;
    final boolean offlineFlag;

    DeviceStatusTask(DeviceRepository owner, NADeviceType deviceType, boolean offlineFlag) {
        this.owner = owner;
        this.deviceType = deviceType;
        this.offlineFlag = offlineFlag;
    }

    @Override
    public final void run() {
        // Each device leaves the list for its current status before its flag changes, then joins
        // the list of its new status. Listeners are notified once, after the whole loop.
        for (final NADevice nd : (List<NADevice>) (List) owner.devicesByType.get(deviceType)) {
            final BrivovanDevice iod = (BrivovanDevice) nd;
            ((List) owner.devicesByStatus.get(iod.getStatus())).remove(iod);
            iod.setConnected(offlineFlag);
            ((List) owner.devicesByStatus.get(iod.getStatus())).add(iod);
        }
        owner.notifyDevicesChanged();
    }
}
