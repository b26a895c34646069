/*
 * Forwards each REST error it receives to the PlugDJ instance's onError. Instances come only from
 * the static create method, since the constructor is private.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

final class PlugDJErrorHandler2 implements ErrorCallback {
	private final PlugDJ plugDj;

	private PlugDJErrorHandler2(PlugDJ plugDj) {
		this.plugDj = plugDj;
	}

	static ErrorCallback create(PlugDJ plugDj){
		return new PlugDJErrorHandler2(plugDj);
	}

	@Override
	public void onError(Exception exception, RestCall call) {
		plugDj.onError(exception, call);
	}
}
