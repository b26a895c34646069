/*
 * Holds a lookup table from RoomManager.JoiningState ordinals to case numbers, where only
 * ROOM_STATE maps to 1 and every other state stays 0.
 */
package com.evnelix.plugdj.ui;

import com.evnelix.plugdj.manager.RoomManager;

// Maps JoiningState ordinals to switch case indices.
public final class JoiningStateSwitchMap {
    public static final int[] $SwitchMap$com$rowl$plugdj$manager$RoomManager$JoiningState = new int[RoomManager.JoiningState.values().length];

    static {
        $SwitchMap$com$rowl$plugdj$manager$RoomManager$JoiningState[RoomManager.JoiningState.ROOM_STATE.ordinal()] = 1;
    }
}
