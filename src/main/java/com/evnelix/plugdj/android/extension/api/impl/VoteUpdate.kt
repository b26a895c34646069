/*
 * Pairs the voting user with the vote value as a PDJVoteUpdate, returning both as given.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJUser
import com.evnelix.plugdj.api.event.PDJVoteUpdate

class VoteUpdate(private val user: PDJUser, private val vote: Int) : PDJVoteUpdate {

    override fun getUser() = user

    override fun getVote() = vote
}
