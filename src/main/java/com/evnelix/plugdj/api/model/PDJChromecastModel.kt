/*
 * Base for event models; eventName is a JVM transient field, so Gson's default serialization omits
 * it.
 */
package com.evnelix.plugdj.api.model

abstract class PDJChromecastModel(@Transient val eventName: String)
