/*
 * Holds one platform's version record, including whether updating is forced.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJVersion(val platform: String, val forceUpdate: Boolean, val version: Int,
                 val lastUpdate: Date, val description: String)
