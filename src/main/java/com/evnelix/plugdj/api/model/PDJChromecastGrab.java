package com.evnelix.plugdj.api.model;

/**
 * Grab message that carries the id of the grabbing user and passes the type "grab" to the parent
 * constructor.
 */
public final class PDJChromecastGrab extends PDJChromecastModel {

    private final int userId;

    public PDJChromecastGrab(int userId) {

        super("grab");

        this.userId = userId;

    }

    public final int getUserId() {

        return userId;

    }

}
