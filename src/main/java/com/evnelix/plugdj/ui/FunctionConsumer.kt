package com.evnelix.plugdj.ui

import com.evnelix.plugdj.utils.Callback

// Adapts a Kotlin function to the Consumer interface
class FunctionConsumer(private val function: (Any?) -> Any?): Callback<Any?> {
    /**
     * The function's return value is discarded. param is passed through unchanged, null included.
     */
    override fun call(param: Any?) {
        function(param)
    }
}
