package com.brivovan.sdk.impl;

import com.brivovan.sdk.NAObject;

/**
 * Base class for named platform objects.
 */
public abstract class NamedObject extends NAObject {
	
	protected NamedObject() {
	}

	/**
	 * Default comparison is by name
	 */
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when another is not a NamedObject; both names must be
		// non-null.
		NamedObject that = (NamedObject)another;
		return this.getName().compareTo(that.getName());
	}
	
}
