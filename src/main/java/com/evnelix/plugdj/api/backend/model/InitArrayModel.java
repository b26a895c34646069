/*
 * Final subclass that binds ArrayModel to PDJInit, so the typed payload is PDJInit[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJInit;

public final class InitArrayModel extends ArrayModel<PDJInit> {
}
