/*
 * Final subclass with the same PDJPlaylist type argument as PlaylistArrayModel, but a distinct
 * class.
 */
package com.evnelix.plugdj.api.backend.model;

import com.evnelix.plugdj.api.model.PDJPlaylist;

public final class PlaylistListModel extends ArrayModel<PDJPlaylist> {
}
