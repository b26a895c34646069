package com.evnelix.plugdj.api.model;

/**
 * Message that carries a global role value as an int and passes the type "meGlobalRoleUpdate" to
 * the parent constructor.
 */
public final class PDJChromecastMeRoleUpdate extends PDJChromecastModel {

    private final int gRole;

    public PDJChromecastMeRoleUpdate(int gRole) {

        super("meGlobalRoleUpdate");

        this.gRole = gRole;

    }

    public final int getGRole() {

        return gRole;

    }
}
