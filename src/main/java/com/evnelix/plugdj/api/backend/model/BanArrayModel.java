/*
 * Final subclass that binds ArrayModel to PDJBan, so the typed payload is PDJBan[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJBan;

public final class BanArrayModel extends ArrayModel<PDJBan> {
}
