/*
 * Feeds telephony callbacks into the fields of a CellSource. A change of cell id drops the current
 * tower and records the new id and type. A signal update drops the tower if the network type
 * switched, refreshes the current tower's signal, or, once both id and type are known, creates a
 * new tower and notifies the syncer. A new tower therefore appears on the first signal event after
 * a cell change, not on the location event itself.
 */
package com.brivovan.sdk.impl.discovery;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import com.brivovan.sdk.impl.domain.CellTowerFactory;

final class CellStateListener extends PhoneStateListener {

    final CellSource owner;

    CellStateListener(CellSource owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCellLocationChanged(CellLocation location) {

        boolean cellChanged = true;
        // With no cell id stored yet, any location counts as a new cell.
        if (owner.cellId != null) {
            cellChanged = !owner.cellId.equals(owner.toCellId(location));
        }

        if (cellChanged) {
            owner.releaseTower();

            // also change cell information
            owner.cellId = owner.toCellId(location);
            owner.cellType = location instanceof GsmCellLocation ? CellType.GSM : CellType.CDMA;
        }
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {

        // Stored on every update so that a tower created later starts from the latest reading.
        owner.signalDbm = owner.toDbm(signalStrength);

        // True when no cell type is known yet or the signal's type differs from the stored type.
        boolean cellTypeChanged;
        if (owner.cellType == null) {
            cellTypeChanged = true;
        } else {
            switch (owner.cellType) {
                case GSM:
                    cellTypeChanged = !signalStrength.isGsm();
                    break;

                case CDMA:
                    cellTypeChanged = signalStrength.isGsm();
                    break;

                default:
                    cellTypeChanged = false;
                    break;
            }
        }
        if (cellTypeChanged) {
            owner.releaseTower();
            // we missed a switch
            if (signalStrength.isGsm()) {
                owner.cellType = CellType.GSM;
            } else {
                owner.cellType = CellType.CDMA;
            }

        } else {
            if (owner.currentTower != null) {
                owner.currentTower.setSignalLevel(owner.toDbm(signalStrength).doubleValue());
                owner.currentTower.refresh(owner.appContext);

            } else if (owner.cellType != null && owner.cellId != null) {

                // establish a new one if we have all data
                owner.currentTower = CellTowerFactory.create(owner.cellId.toString(),
                        owner.signalDbm.doubleValue(), owner.cellType.toString());
                owner.towers.add(owner.currentTower);

                CellSource.LOG.d("Creating new cell tower:", owner.currentTower);

                // The syncer receives the whole towers list, not only the new tower.
                owner.syncer.notifyConnectRules(owner.towers, null);
            }
        }

    }
}
