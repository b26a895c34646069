/*
 * Final subclass that binds ArrayModel to PDJBadge, so the typed payload is PDJBadge[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJBadge;

public final class BadgeArrayModel extends ArrayModel<PDJBadge> {
}
