/*
 * Read-only adapter that maps each room meta getter to the matching model field, such as guest
 * count to guests.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.model.PDJRoomMeta

class MetaImpl(private val meta: PDJRoomMeta) : com.evnelix.plugdj.api.PDJMeta {
    override fun getDescription() = meta.description

    override fun isFavorite() = meta.isFavorite

    override fun getGuestCount() = meta.guests

    override fun getHostId() = meta.hostID

    override fun getHostName() = meta.hostName

    override fun getId() = meta.id

    override fun getMinChatLevel() = meta.minChatLevel

    override fun getName() = meta.name

    override fun getPopulation() = meta.population

    override fun getSlug() = meta.slug

    override fun getWelcomeMessage() = meta.welcome
}
