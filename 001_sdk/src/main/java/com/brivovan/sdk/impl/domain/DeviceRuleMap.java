/*
 * ORMLite row in DeviceRuleMap that links a device address to a rule identifier, with uniqueCombo
 * over the pair. equals and hashCode use only the address and rule identifier and ignore the
 * generated id. So a freshly built pair equals a stored row with the same values, whether or not
 * it came from the database.
 */
package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "DeviceRuleMap")
public class DeviceRuleMap {

	DeviceRuleMap() {

	}

	public DeviceRuleMap(String deviceAddress, String ruleIdentifier) {

		super();
		this.deviceAddress = deviceAddress;
		this.ruleIdentifier = ruleIdentifier;
	}

	/**
	 * Sets the row id explicitly, unlike the two-argument constructor, which leaves it 0 for the
	 * database to generate.
	 */
	public DeviceRuleMap(int id, String deviceAddress, String ruleIdentifier) {

		super();
		this.id = id;
		this.deviceAddress = deviceAddress;
		this.ruleIdentifier = ruleIdentifier;
	}

	@DatabaseField(generatedId = true)
	private int id;

	protected final static String deviceAddressColumnName = "deviceAddress";

	@DatabaseField(columnName = deviceAddressColumnName, uniqueCombo = true)
	private String deviceAddress;

	protected final static String ruleIdColumnName = "ruleIdentifier";

	@DatabaseField(columnName = ruleIdColumnName, uniqueCombo = true)
	private String ruleIdentifier;

	public final String getDeviceAddress() {
		return deviceAddress;
	}

	public final String getRuleIdentifier() {
		return ruleIdentifier;
	}

	public final int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier hash where a null field adds 0. For example, with both fields
		// null: 31*1+0 = 31, then 31*31+0 = 961.
		result = prime
				* result
				+ ((deviceAddress == null) ? 0 : deviceAddress.hashCode());
		result = prime * result
				+ ((ruleIdentifier == null) ? 0 : ruleIdentifier.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof rather than a class check, so a subclass instance can equal a DeviceRuleMap.
		if (!(obj instanceof DeviceRuleMap))
			return false;
		DeviceRuleMap other = (DeviceRuleMap) obj;
		// Null-safe comparison: two null addresses count as equal, and null never equals a
		// non-null value; the rule identifier is compared the same way.
		if (deviceAddress == null) {
			if (other.deviceAddress != null)
				return false;
		} else if (!deviceAddress.equals(other.deviceAddress))
			return false;
		if (ruleIdentifier == null) {
			if (other.ruleIdentifier != null)
				return false;
		} else if (!ruleIdentifier.equals(other.ruleIdentifier))
			return false;
		return true;
	}

}
