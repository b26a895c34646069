/*
 * Holds two lookup tables keyed by enum ordinal. One gives the PDJRoomRole constants case numbers
 * from 1 for NONE through 6 for HOST. The other gives the PDJGlobalRole constants numbers from 1
 * for PROMOTER through 5 for ADMIN. Any role constant not listed keeps 0, the array default.
 */
package com.evnelix.plugdj.ui.adapters;

import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJRoomRole;

public final class RoomGlobalRoleSwitchMap {

    public static final int[] $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole = new int[PDJRoomRole.values().length];
    public static final int[] $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole;

    static {
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.NONE.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.RDJ.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.BOUNCER.ordinal()] = 3;
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.MANAGER.ordinal()] = 4;
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.CO_HOST.ordinal()] = 5;
        $SwitchMap$com$rowl$plugdj$api$model$PDJRoomRole[PDJRoomRole.HOST.ordinal()] = 6;
        // The global-role array is created here, before its entries are written, because the final
        // field is left unassigned where it is declared.
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole = new int[PDJGlobalRole.values().length];
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole[PDJGlobalRole.PROMOTER.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole[PDJGlobalRole.PLOT.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole[PDJGlobalRole.SITE_MODERATOR.ordinal()] = 3;
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole[PDJGlobalRole.BRAND_AMBASSADOR.ordinal()] = 4;
        $SwitchMap$com$rowl$plugdj$api$model$PDJGlobalRole[PDJGlobalRole.ADMIN.ordinal()] = 5;
    }
}
