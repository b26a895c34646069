/*
 * Describes a room listing, with defaults for all fields except id, name and slug; rooms are
 * identified by slug alone.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
class PDJRoom(val capacity: Int = 5000,
              val cid: String = "",
              val dj: String = "",
              var favorite: Boolean = false,
              var format: PDJMediaType? = null,
              val guests: Int = -1,
              val host: String? = "",
              val id: Int,
              val image: String = "",
              val media: String = "",
              val name: String,
              val nsfw: Boolean = false,
              val population: Int = 0, val slug: String) {

    val isFavorite: Boolean
        get() = favorite

    val isNSFW: Boolean
        get() = nsfw

    /**
     * Capacity becomes -1 and id defaults to -1; other fields take the primary defaults.
     */
    internal constructor(name: String, slug: String, id: Int = -1) : this(capacity = -1, id = id, name = name, slug = slug)

    /**
     * Rooms with the same slug are equal whatever their other fields, and hashCode uses slug to
     * match.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is PDJRoom) other.slug == slug else super.equals(other)

    }

    override fun hashCode(): Int = slug.hashCode()
}
