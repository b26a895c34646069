package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJUser;

/**
 * Uses the PDJUser from com.evnelix.plugdj.api.model, not com.evnelix.plugdj.api.
 */
public final class UserArrayModel extends ArrayModel<PDJUser> {
}
