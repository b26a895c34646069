/*
 * Final subclass that binds ArrayModel to PDJVersion, so the typed payload is PDJVersion[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJVersion;

public final class VersionArrayModel extends ArrayModel<PDJVersion> {
}
