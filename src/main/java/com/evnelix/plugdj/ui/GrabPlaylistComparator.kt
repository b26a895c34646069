/*
 * Orders playlists by name through case-sensitive String.compareTo; a playlist with a null name
 * makes the !! check throw.
 */
package com.evnelix.plugdj.ui

import com.evnelix.plugdj.api.model.PDJPlaylist
import java.util.Comparator

internal object GrabPlaylistComparator : Comparator<PDJPlaylist> {
    override fun compare(playlist: PDJPlaylist, playlist1: PDJPlaylist): Int {
        return compareByName(playlist, playlist1)
    }

    private fun compareByName(playlist: PDJPlaylist, playlist1: PDJPlaylist): Int {
        return playlist.name!!.compareTo(playlist1.name!!)
    }

}
