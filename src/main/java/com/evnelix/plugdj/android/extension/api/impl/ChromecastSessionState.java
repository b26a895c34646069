/*
 * Immutable event value for PDJChromecastSession: the constructor fixes one int state, and
 * getCurrentState returns it unchanged, without any range check.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import com.evnelix.plugdj.api.event.PDJChromecastSession;

public final class ChromecastSessionState implements PDJChromecastSession {

    private final int currentState;

    public ChromecastSessionState(int currentState) {
        this.currentState = currentState;
    }

    @Override
    public int getCurrentState() {
        return currentState;
    }
}
