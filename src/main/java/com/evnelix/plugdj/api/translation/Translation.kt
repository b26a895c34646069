/*
 * Base for language bundles; the language defaults to English when omitted.
 */
package com.evnelix.plugdj.api.translation

abstract class Translation(val lang: Lang = Lang.EN) : Section()
