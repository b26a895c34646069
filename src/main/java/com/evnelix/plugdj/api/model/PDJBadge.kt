/*
 * Plain badge data holding category, id and type strings.
 */
package com.evnelix.plugdj.api.model

class PDJBadge(
        val category: String,
        val id: String,
        val type: String
)
