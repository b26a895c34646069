/*
 * Copies a media item's identity, length and format into plain fields; only title and author may
 * be null.
 */
package com.evnelix.plugdj.api.model

class PDJChromecastMedia(media: PDJMedia){
    val title: String?
    val author: String?
    val contentId: String
    val duration: Int
    val format: Int

    init {
        this.title = media.title
        this.author = media.author
        this.contentId = media.cid
        this.duration = media.duration
        // The format object is reduced to its integer type.
        this.format = media.format.type

    }
}
