/*
 * Callback type that receives an Android Context and returns nothing.
 */
package com.evnelix.plugdj.ui.fragments;

import android.content.Context;

public interface ContextConsumer {
    void accept(Context context);
}
