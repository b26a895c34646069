/*
 * Implementations expose a single Class value, returned raw without a type parameter.
 */
package com.evnelix.plugdj.api.activity;

public interface PDJActivityInfo {
	public Class getActivityClass();
}
