package com.evnelix.plugdj.api.model;

/**
 * Room-leave message with no fields of its own, built with the type "roomLeave".
 */
public final class PDJChromecastRoomLeave extends PDJChromecastModel {

    public PDJChromecastRoomLeave() {

        super("roomLeave");

    }

}
