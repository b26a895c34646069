/*
 * Final subclass that binds ArrayModel to PDJPlaylistMediaInsert, so the typed payload is
 * PDJPlaylistMediaInsert[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJPlaylistMediaInsert;

public final class PlaylistMediaInsertArrayModel extends ArrayModel<PDJPlaylistMediaInsert> {
}
