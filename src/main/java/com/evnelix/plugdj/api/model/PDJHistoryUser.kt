/*
 * Minimal user reference in history entries: numeric id and username.
 */
package com.evnelix.plugdj.api.model

class PDJHistoryUser(val id: Int, val username: String)
