/*
 * Thrown when a translation path cannot be resolved.
 */
package com.evnelix.plugdj.api.translation

class TranslationNotFoundException(message: String) : RuntimeException(message)
