/*
 * ORMLite row in ActionRuleMap that links one action identifier to one rule identifier. Because of
 * the uniqueCombo on both columns, a given pair can be stored only once, while either value may
 * repeat with other partners.
 */
package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ActionRuleMap")
public class ActionRuleMap {

	/**
	 * ORMLite needs a no-arg constructor to build rows it reads; id stays 0 until the database
	 * generates it.
	 */
	ActionRuleMap() {
		
	}
	
	
	public ActionRuleMap(String actionId, String ruleIdentifier) {
		
		super();
		this.actionId = actionId;
		this.ruleIdentifier = ruleIdentifier;
	
	}


	@DatabaseField(generatedId = true)
	private int id;
	
	protected final static String actionIdColumnName = "actionId";
	
	@DatabaseField(columnName = actionIdColumnName, uniqueCombo = true)
	private String actionId;
	
	protected final static String ruleIdColumnName = "ruleIdentifier";
	
	@DatabaseField(columnName = ruleIdColumnName, uniqueCombo = true)
	private String ruleIdentifier;


	public final String getActionId() {
		return actionId;
	}


	public final String getRuleIdentifier() {
		return ruleIdentifier;
	}
	

}
