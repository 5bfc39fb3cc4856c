/*
 * Republishes two string ids and two string-array ids from R as assignable static fields.
 */
package com.brivovan.sdk.impl;

public final class StringResourceIds {
	public static int stringId01 = R.string.hello;
	public static int stringId02 = R.string.app_name;
	public static int adjectives = R.array.adjectives;
	public static int nouns = R.array.nouns;
}
