/*
 * Chromecast advance event carrying the current DJ and a converted playback.
 */
package com.evnelix.plugdj.api.model

class PDJChromecastAdvance(val currentDJ: Int, val currentDJName: String?, playback: PDJPlayback): PDJChromecastModel("advance") {

    val playback = PDJChromecastPlayback(playback)

}
