/*
 * Creates and migrates the SDK's SQLite schema through ORMLite at schema version 8. onCreate
 * builds the tables from the entity classes on a fresh install. onUpgrade applies stepwise raw-SQL
 * migrations to tables such as Devices and Triggers, chosen by oldVersion. Every step whose
 * threshold is at or above oldVersion runs, in order, so a version 3 database gets the 3-4,
 * flapCount and Devices rebuild steps in sequence. Any error is logged and rethrown unchecked.
 */
package com.brivovan.sdk.impl.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brivovan.sdk.impl.domain.ActionRuleMap;
import com.brivovan.sdk.impl.domain.DeviceRuleMap;
import com.brivovan.sdk.impl.domain.DeviceGroupMap;
import com.brivovan.sdk.impl.domain.GroupEntity;
import com.brivovan.sdk.impl.domain.BrivovanAction;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.BrivovanDeviceMemento;
import com.brivovan.sdk.impl.domain.BrivovanRule;

import java.sql.SQLException;

final class BrivovanDatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

	final BrivovanDatabaseHelper databaseHelper;

	BrivovanDatabaseOpenHelper(BrivovanDatabaseHelper databaseHelper, Context context,
			String name) {
		// SQLiteOpenHelper compares 8 with the stored version, and a lower stored version triggers
		// onUpgrade.
		super(context, name, null, 8);

		this.databaseHelper = databaseHelper;
	}

	public final void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			BrivovanDatabaseHelper.logger.i("onCreate");
			// BrivovanDevice gets no table here; the last upgrade step also creates Devices from
			// BrivovanDeviceMemento.
			TableUtils.createTable(connectionSource, BrivovanRule.class);
			TableUtils.createTable(connectionSource, BrivovanDeviceMemento.class);
			TableUtils.createTable(connectionSource, GroupEntity.class);
			TableUtils.createTable(connectionSource, DeviceGroupMap.class);
			TableUtils.createTable(connectionSource, BrivovanAction.class);
			TableUtils.createTable(connectionSource, DeviceRuleMap.class);
			TableUtils.createTable(connectionSource, ActionRuleMap.class);
		} catch (SQLException e) {
			BrivovanDatabaseHelper.logger.e("Can't create database", e);
			// Rethrowing makes opening the database fail instead of leaving a partial schema in
			// use.
			throw new RuntimeException(e);
		}
	}

	public final void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			BrivovanDatabaseHelper.logger.d("Upgrading from: ", oldVersion, " to ", newVersion);
			// Each step assumes the schema the earlier ones leave behind; for example, isUnknown
			// added here is read by both Devices copies below.
			if (oldVersion <= 1) {
				BrivovanDatabaseHelper.logger.d("Performing 1-2 update");
				database
						.execSQL("ALTER TABLE 'Devices' ADD COLUMN 'isUnknown' INTEGER");
			}
			if (oldVersion <= 2) {
				BrivovanDatabaseHelper.logger.d("Performing 2-3 update");
				database.execSQL("DROP TABLE 'Plugins'");
			}
			if (oldVersion <= 3) {
				BrivovanDatabaseHelper.logger.d("Performing 3-4 update");
				// The old table is kept under another name so its rows can be copied into the
				// 'Triggers' table that is recreated for BrivovanRule just below.
				database
						.execSQL("ALTER TABLE 'Triggers' RENAME TO 'OldTriggers'");
				TableUtils.createTable(connectionSource, BrivovanRule.class);
				// A temporary lookup table that maps old plugin labels to the component names
				// stored from now on.
				database
						.execSQL("CREATE TABLE 'TriggerChange' ('oldname' VARCHAR NOT NULL, 'newname' VARCHAR NOT NULL)");
				database
						.execSQL("INSERT INTO 'TriggerChange' VALUES ('Vibrate', 'com.brivovan.toothtag.ng/com.brivovan.sdk.plugins.vibrate.VibratePluginConfigActivity')");
				database
						.execSQL("INSERT INTO 'TriggerChange' VALUES ('Play music', 'com.brivovan.toothtag.ng/com.brivovan.sdk.plugins.music.MusicPluginConfigActivity')");
				database
						.execSQL("INSERT INTO 'TriggerChange' VALUES ('Send SMS', 'com.brivovan.toothtag.ng/com.brivovan.sdk.plugins.sms.SMSPluginConfigActivity')");
				database
						.execSQL("INSERT INTO 'TriggerChange' VALUES ('Alcatel', 'com.brivovan.toothtag.ng/com.brivovan.sdk.plugins.alcatel.AlcatelConfigActivity')");
				// The LEFT JOIN keeps every old trigger; a trigger whose pluginName is not one of
				// the four mapped labels gets a NULL pluginName.
				database
						.execSQL("INSERT INTO 'Triggers' ('deviceAddress', 'eventType', 'pluginName') SELECT old.'deviceAddress', old.'eventType', new.'newname' FROM 'OldTriggers' old LEFT JOIN 'TriggerChange' new ON old.'pluginName'== new.'oldname'");
				database.execSQL("DROP TABLE 'OldTriggers'");
				database.execSQL("DROP TABLE 'TriggerChange'");
			}
			// The step probes for the column instead of trusting oldVersion, so a database that
			// already has flapCount is left as it is.
			if (oldVersion <= 6) {
				BrivovanDatabaseHelper.logger.d("Performing 5-7 update");
				try {
					// rawQuery throws SQLiteException when flapCount is missing; on success the
					// cursor is closed at once, since only the probe matters.
					database.rawQuery("SELECT flapCount FROM Devices", null).close();
					BrivovanDatabaseHelper.logger
							.d("Skipping DB upgrade for flapCount. Already exists.");
				} catch (SQLiteException e) {
					BrivovanDatabaseHelper.logger
							.d("Renaming isFlapping to flapCount");
					database
							.execSQL("ALTER TABLE 'Devices' RENAME TO 'OldDevices'");
					TableUtils.createTable(connectionSource, BrivovanDevice.class);
					// Old isFlapping values are copied into flapCount; the other columns keep
					// their names.
					database
							.execSQL("INSERT INTO 'Devices' ('deviceAddress', 'category', 'deviceType', 'name', 'signalStrength', 'id', 'isUnknown', 'flapCount', 'needSpark', 'photoFromTemplate', 'gridNum', 'status', 'enableTag') SELECT old.'deviceAddress', old.'category', old.'deviceType', old.'name', old.'signalStrength', old.'id', old.'isUnknown', old.'isFlapping', old.'needSpark', old.'photoFromTemplate', old.'gridNum', old.'status', old.'enableTag' FROM 'OldDevices' old");
					database.execSQL("DROP TABLE 'OldDevices'");
				}
			}
			// Devices is rebuilt from the BrivovanDeviceMemento table definition. Only the listed
			// columns are copied; any other old column is lost when OldDevices is dropped.
			if (oldVersion <= 7) {
				// This also runs right after the previous step for versions up to 6, so those
				// databases have Devices rebuilt twice in one upgrade.
				database
						.execSQL("ALTER TABLE 'Devices' RENAME TO 'OldDevices'");
				TableUtils.createTable(connectionSource, BrivovanDeviceMemento.class);
				database
						.execSQL("INSERT INTO 'Devices' ('deviceAddress', 'category', 'deviceType', 'name', 'signalStrength', 'id', 'isUnknown', 'flapCount', 'powerbars', 'status', 'enableTag') SELECT old.'deviceAddress', old.'category', old.'deviceType', old.'name', old.'signalStrength', old.'id', old.'isUnknown', old.'flapCount', old.'powerbars', old.'status', old.'enableTag' FROM 'OldDevices' old");
				database.execSQL("DROP TABLE 'OldDevices'");
			}
		} catch (Exception e) {
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so throwing rolls back every
			// step and leaves the stored version unchanged; the next open retries the whole
			// upgrade.
			BrivovanDatabaseHelper.logger.e("Error performing upgrade", e);
			throw new RuntimeException(e);
		}
	}
}
