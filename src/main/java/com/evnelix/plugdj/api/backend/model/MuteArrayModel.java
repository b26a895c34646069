/*
 * Final subclass that binds ArrayModel to PDJMute, so the typed payload is PDJMute[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJMute;

public final class MuteArrayModel extends ArrayModel<PDJMute> {
}
