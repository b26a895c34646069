/*
 * Holds one media item's title, format, duration, cid, author and image.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
class PDJMedia internal constructor(var title: String?,
                                    val format: PDJMediaType,
                                    val duration: Int,
                                    val cid: String, var author: String?,
                                    val image: String) {
    /**
     * Both start at 0 and false and are set after construction.
     */
    var id = 0
    var isSelected = false
}
