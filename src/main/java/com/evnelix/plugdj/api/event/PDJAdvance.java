package com.evnelix.plugdj.api.event;

import com.evnelix.plugdj.api.PDJPlayback;

import java.util.List;

/**
 * PDJPlayback is imported from com.evnelix.plugdj.api, not from the model package.
 */
public interface PDJAdvance extends PDJEvent {
    int getCurrentDJ();

    PDJPlayback getPlayback();

    /**
     * This is a list of boxed Integers; unboxing a null entry throws NullPointerException.
     */
    List<Integer> getWaitingDJs();
}
