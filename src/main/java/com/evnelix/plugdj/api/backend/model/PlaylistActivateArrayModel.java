/*
 * Final subclass that binds ArrayModel to PDJPlaylistActivate, so the typed payload is
 * PDJPlaylistActivate[].
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJPlaylistActivate;

public final class PlaylistActivateArrayModel extends ArrayModel<PDJPlaylistActivate> {

}
