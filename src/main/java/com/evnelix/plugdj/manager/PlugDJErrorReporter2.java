/*
 * Passes every REST call failure straight to PlugDJ.onError. The private constructor leaves the
 * static create factory as the only way to build an instance.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.helper.ErrorCallback;

final class PlugDJErrorReporter2 implements ErrorCallback {
	private final PlugDJ plugDj;

	private PlugDJErrorReporter2(PlugDJ plugDj) {
		this.plugDj = plugDj;
	}

	static ErrorCallback create(PlugDJ plugDj){
		return new PlugDJErrorReporter2(plugDj);
	}

	@Override
	public void onError(Exception exception, RestCall call) {
		plugDj.onError(exception, call);
	}
}
