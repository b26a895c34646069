/*
 * Carries a single command string under the "control" event name.
 */
package com.evnelix.plugdj.api.model

class PDJChromecastControl(val command: String) : PDJChromecastModel("control")
