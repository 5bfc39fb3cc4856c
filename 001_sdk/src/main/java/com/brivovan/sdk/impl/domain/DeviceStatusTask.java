package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;

import java.util.List;

/**
 * Updates the connection flag of every device of one type and moves those devices to the unknown status.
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
        // the UNKNOWN list. Listeners are notified once, after the whole loop.
        for (final NADevice nd : (List<NADevice>) (List) owner.devicesByType.get(deviceType)) {
            final BrivovanDevice iod = (BrivovanDevice) nd;
            ((List) owner.devicesByStatus.get(iod.getStatus())).remove(iod);
            iod.setConnected(offlineFlag);
            ((List) owner.devicesByStatus.get(NADeviceStatus.UNKNOWN)).add(iod);
        }
        owner.notifyDevicesChanged();
    }
}
