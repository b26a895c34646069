/*
 * Contract for work run against a PlugDJInstance for one Intent; the work may abort with
 * TimeoutException.
 */
package com.evnelix.plugdj.service;

import android.content.Intent;

import com.evnelix.plugdj.PlugDJInstance;

import java.util.concurrent.TimeoutException;

public interface ServiceTask {
	void start(PlugDJInstance plugDJInstance, final Intent intent) throws TimeoutException;
}
