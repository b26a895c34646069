/*
 * Builds the "roomJoin" snapshot of a room state: current DJ, playback, vote and grab maps, the
 * caller's role id, and chat messages narrowed to recent ones.
 */
package com.evnelix.plugdj.api.model

class PDJChromecastRoomState(roomstate: PDJRoomState, chatMessages: List<PDJUserChatMessage>) : PDJChromecastModel("roomJoin") {

    val roomName: String
    val role: Int
    val chatMessages: List<PDJChromecastChat>
    val currentDJ: Int
    val currentDJName: String?
    val playback: PDJChromecastPlayback
    val votes : Map<Int, Int>
    val grabs : Map<Int, Int>

    init {
        roomName = roomstate.meta.name
        // only messages from the last minute
        this.chatMessages = chatMessages.filter{((System.currentTimeMillis() - it.rawTime.time)) < 60 * 1000}.map{PDJChromecastChat(it)}
        this.currentDJ = roomstate.booth.currentDJ
        // Stays null if getUser finds nothing for the DJ id.
        this.currentDJName = roomstate.getUser(currentDJ)?.username
        // The room state must already have a playback; a null one makes !! throw
        // NullPointerException.
        this.playback = PDJChromecastPlayback(roomstate.playback!!)
        this.votes = roomstate.votes
        this.grabs = roomstate.grabs
        this.role = roomstate.role.id

    }
}
