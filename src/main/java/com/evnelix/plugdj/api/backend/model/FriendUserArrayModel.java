/*
 * Final subclass that binds ArrayModel to PDJFriendUser, so the typed payload is PDJFriendUser[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJFriendUser;

public final class FriendUserArrayModel extends ArrayModel<PDJFriendUser> {
}
