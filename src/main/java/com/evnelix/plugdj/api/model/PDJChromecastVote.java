package com.evnelix.plugdj.api.model;

/**
 * Vote message that carries a user id and a vote value and is built with the type "vote"; its
 * fields are set only by the constructor.
 */
public final class PDJChromecastVote extends PDJChromecastModel {

    private final int userId;
    private final int vote;

    public PDJChromecastVote(int userId, int vote) {

        super("vote");

        this.userId = userId;
        this.vote = vote;

    }

    public final int getUserId() {

        return userId;

    }

    public final int getVote() {

        return vote;

    }

}
