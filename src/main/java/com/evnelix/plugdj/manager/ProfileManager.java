/*
 * Fetches one profile by id from the backend profile API and returns the first element of the
 * response array. HTTP or IO failures are passed with the failed call to PlugDJ.onError, and null
 * is returned, so callers must handle a missing profile.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.endpoint.ProfileApi;
import com.evnelix.plugdj.api.backend.model.ProfileArrayModel;
import com.evnelix.plugdj.api.model.PDJProfile;

import java.io.IOException;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.exception.HTTPException;

public class ProfileManager extends AbstractPlugDJManager {

	private final ProfileApi profileEndpoint = BackendApi.INSTANCE.getClient()
			.create(ProfileApi.class);

	public ProfileManager(PlugDJ plugDJ) {
		super(plugDJ);
	}

	public PDJProfile getProfile(int id) {
		RestCall call = profileEndpoint.getProfile(id);

		try {
			return ((ProfileArrayModel) call.execute().getBody()).data[0];
		} catch (HTTPException | IOException e) {
			getPlugDJ().onError(e, call);
		}
		return null;
	}

}
