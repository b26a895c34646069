/*
 * Final subclass that binds ArrayModel to PDJMe, so the typed payload is PDJMe[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJMe;

public final class MeArrayModel extends ArrayModel<PDJMe> {
}
