/*
 * Final subclass that binds ArrayModel to PDJUserInvite, so the typed payload is PDJUserInvite[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJUserInvite;

public final class UserInviteArrayModel extends ArrayModel<PDJUserInvite> {
}
