/*
 * Event interface that pairs the voting user, an api-package PDJUser, with an int vote value.
 */
package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJUser;

public interface PDJVoteUpdate extends PDJEvent {
    PDJUser getUser();

    int getVote();
}
