/*
 * Maps each PDJBanDuration constant, by ordinal, to a small case number: HOUR to 1, DAY to 2 and
 * FOREVER to 3, while any other constant reads as 0, the array default.
 */
package com.evnelix.plugdj.ui.adapters;

import com.evnelix.plugdj.api.model.PDJBanDuration;

public final class BanDurationSwitchMap {

    public static final int[] $SwitchMap$com$rowl$plugdj$api$model$PDJBanDuration = new int[PDJBanDuration.values().length];

    static {
        $SwitchMap$com$rowl$plugdj$api$model$PDJBanDuration[PDJBanDuration.HOUR.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$api$model$PDJBanDuration[PDJBanDuration.DAY.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$api$model$PDJBanDuration[PDJBanDuration.FOREVER.ordinal()] = 3;
    }
}
