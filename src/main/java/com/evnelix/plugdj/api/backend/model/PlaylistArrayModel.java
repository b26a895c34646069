/*
 * Final subclass that binds ArrayModel to PDJPlaylist, with the same type argument as
 * PlaylistListModel.
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public final class PlaylistArrayModel extends ArrayModel<PDJPlaylist> {
}
