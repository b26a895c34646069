/*
 * Wraps a single slug string.
 */
package com.evnelix.plugdj.api.model

class PDJSlug (val slug: String)
