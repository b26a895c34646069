/*
 * Final subclass that binds ArrayModel to PDJProfile, so the typed payload is PDJProfile[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJProfile;

public final class ProfileArrayModel extends ArrayModel<PDJProfile> {
}
