/*
 * Pairs a model with its event name, exposed as action beside packet.
 */
package com.evnelix.plugdj.api.model

class PDJChromecastEvent(chromeCastModel: PDJChromecastModel) {

    val action: String = chromeCastModel.eventName
    val packet: PDJChromecastModel = chromeCastModel


}
