/*
 * Final subclass that binds ArrayModel to PDJBoothBan, so the typed payload is PDJBoothBan[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJBoothBan;

public final class BoothBanArrayModel extends ArrayModel<PDJBoothBan> {
}
