/*
 * Wraps chat messages under one room user as a single chat entry whose time, name, room state, sub
 * and uid come from its first message.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJBoxedUserChatMessages(val user: PDJRoomUser, messages: Collection<PDJUserChatMessage>) : PDJChat(), Cloneable, Iterable<PDJUserChatMessage> {

    val chatMessages = object : ArrayList<PDJUserChatMessage>(){
        override fun contains(element: PDJUserChatMessage): Boolean {
            return super.contains(element)
        }

        override fun indexOf(element: PDJUserChatMessage): Int {
            return super.indexOf(element)
        }

        override fun lastIndexOf(element: PDJUserChatMessage): Int {
            return super.lastIndexOf(element)
        }

        override fun remove(element: PDJUserChatMessage): Boolean {
            return super.remove(element)
        }

        override fun removeAt(index: Int): PDJUserChatMessage {
            return super.removeAt(index)
        }

        override val size: Int
            get() = super.size

        // Messages already in the list are skipped
        override fun addAll(elements: Collection<PDJUserChatMessage>): Boolean {
            // The filter checks the list as it was before this call, so two equal messages inside
            // one argument are both added.
            val localElements = elements.filter {
                !contains(it)
            }

            return super.addAll(localElements)
        }
    }
    /**
     * Cached on first access, so later list changes don't move it; throws NoSuchElementException
     * if the list is empty at that time.
     */
    val firstChatMessage by lazy { chatMessages.first() }

    init {
        chatMessages.addAll(messages)
    }

    override val rawTime: Date
        get() = firstChatMessage.rawTime

    override val un: String?
        get() = firstChatMessage.un
    override val rs: PDJRoomState?
        get() = firstChatMessage.rs

    override fun iterator(): Iterator<PDJUserChatMessage> = chatMessages.iterator()

    override val sub: Int
        get() = firstChatMessage.sub

    override val uid: Int
        get() = firstChatMessage.uid

    public override fun clone(): Any {
        // The clone shares the user and message objects but gets its own list, so adding or
        // removing on one leaves the other alone.
        return PDJBoxedUserChatMessages(user, ArrayList(this.chatMessages))
    }

    fun containCID(cid: String): Boolean {
        // Case-insensitive match on each message's cid.
        return this.chatMessages.any { it.cid.equals(cid, true) }
    }


}
