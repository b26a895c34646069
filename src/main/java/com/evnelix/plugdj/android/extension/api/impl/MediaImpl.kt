/*
 * Adapts a media model to the media interface, passing most fields through unchanged.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.model.PDJMedia

import java.net.MalformedURLException
import java.net.URL

class MediaImpl(private val media: PDJMedia) : com.evnelix.plugdj.api.PDJMedia {

    override fun getAuthor() = media.author

    override fun getContentId() = media.cid

    override fun getDuration() = media.duration

    override fun getFormat() = media.format.type

    override fun getId() = media.id

    /**
     * Builds a new URL on each call; a malformed image string prints its stack trace and yields
     * null.
     */
    override fun getImage(): URL? {
        var url: URL? = null
        try {
            url = URL(media.image)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return url
    }

    override fun getTitle() = media.title
}
