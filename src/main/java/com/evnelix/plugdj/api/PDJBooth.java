/*
 * Booth state given as int DJ ids plus locked and cycle flags.
 */
package com.evnelix.plugdj.api;

import java.util.List;

public interface PDJBooth {

    public int getCurrentDJ();

    public List<Integer> getWaitingDJs();

    public boolean isLocked();

    public boolean shouldCycle();

}
