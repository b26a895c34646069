/*
 * Final subclass that binds ArrayModel to PDJAvatarInfo, so the typed payload is PDJAvatarInfo[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.android.avatar.PDJAvatarInfo;

public final class AvatarInfoArrayModel extends ArrayModel<PDJAvatarInfo> {
}
