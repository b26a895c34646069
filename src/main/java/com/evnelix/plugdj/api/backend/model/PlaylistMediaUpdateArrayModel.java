/*
 * Final subclass that binds ArrayModel to PDJPlaylistMediaUpdate, so the typed payload is
 * PDJPlaylistMediaUpdate[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJPlaylistMediaUpdate;

public final class PlaylistMediaUpdateArrayModel extends ArrayModel<PDJPlaylistMediaUpdate> {
}
