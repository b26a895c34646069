/*
 * Final subclass that binds ArrayModel to PDJMedia, so the typed payload is PDJMedia[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJMedia;

public final class MediaArrayModel extends ArrayModel<PDJMedia> {
}
