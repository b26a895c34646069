/*
 * Holds a count and id; both default to 0 when omitted.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
internal class PDJPlaylistMediaInsert(val count: Int = 0,
                                      val id: Int = 0)
