package com.evnelix.plugdj.api.model;

/**
 * Message that carries a room role value as an int and passes the type "roomRoleUpdate" to the
 * parent constructor.
 */
public final class PDJChromecastRoomRoleUpdate extends PDJChromecastModel {

    private final int role;

    public PDJChromecastRoomRoleUpdate(int role) {

        super("roomRoleUpdate");

        this.role = role;

    }

    public final int getRole() {

        return role;

    }

}
