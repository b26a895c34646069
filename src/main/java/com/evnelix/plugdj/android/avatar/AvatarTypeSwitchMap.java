/*
 * Lookup tables that turn an AvatarType ordinal into a case number, NORMAL to 1 and DJ to 2, so
 * code can switch on an int. Both arrays hold the same contents.
 */
package com.evnelix.plugdj.android.avatar;

public final class AvatarTypeSwitchMap {
    /**
     * Sized from values().length so every ordinal is in range, and an ordinal that is never mapped
     * reads 0.
     */
    public static final int[] $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType = new int[AvatarType.values().length];
    public static final int[] $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType$;

    static {
        $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType[AvatarType.NORMAL.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType[AvatarType.DJ.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType$ = new int[AvatarType.values().length];
        $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType$[AvatarType.NORMAL.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$android$avatar$AvatarType$[AvatarType.DJ.ordinal()] = 2;
    }
}
