/*
 * Builds two lookup tables that turn the ordinal of a PlugAPI.PDJActivityType or
 * PlugAPI.PDJFragmentType constant into a fixed case number, so the number depends on the constant
 * itself rather than on its position in the enum. Each array is sized to its enum's constant count
 * and filled once, when the class initializes. Activity types get 1 to 10 and fragment types 1 to
 * 36. Slots not written keep Java's default 0, which matches no case.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import com.evnelix.plugdj.api.PlugAPI;

/**
 * Maps PlugAPI enum ordinals to switch case indices.
 */
public final class PlugAPIEnumOrdinalMap {

    /**
     * Created in its field initializer, which runs before the static block below, so the block can
     * write into it directly. Its length equals PDJActivityType.values().length, so any constant
     * not named below keeps a slot left at 0.
     */
    public static final int[] $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType = new int[PlugAPI.PDJActivityType.values().length];
    /**
     * Declared blank final, so the static block must assign it exactly once before writing any
     * slot.
     */
    public static final int[] $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType;

    static {
        // Each line stores a case number at the index given by a constant's ordinal. For example,
        // if BADGES had ordinal 4, slot 4 would hold 1, so looking up BADGES yields 1 whatever its
        // position.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.BADGES.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.COMMUNITY.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.DASHBOARD.ordinal()] = 3;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.FRIENDS.ordinal()] = 4;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.PLAYLIST.ordinal()] = 5;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.PLAYLISTS.ordinal()] = 6;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.PREVIEW.ordinal()] = 7;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.PROFILE.ordinal()] = 8;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.SEARCH.ordinal()] = 9;
        // Numbers run 1 to 10 with no gaps or repeats, so each of the ten listed activity types
        // has its own case.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJActivityType[PlugAPI.PDJActivityType.SETTINGS.ordinal()] = 10;
        // This assignment must precede the writes below, since the blank final has no value until
        // it is assigned.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType = new int[PlugAPI.PDJFragmentType.values().length];
        // Fragment numbers restart at 1, independent of the activity table, so COMMUNITY maps to 2
        // there but 8 here.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.ADD_MEDIA.ordinal()] = 1;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.ALL_FRIENDS.ordinal()] = 2;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.BAN_DIALOG.ordinal()] = 3;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.BAN_LIST.ordinal()] = 4;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.BOOTH_BAN_DIALOG.ordinal()] = 5;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.BOOTH_BAN_LIST.ordinal()] = 6;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.COMMUNITIES.ordinal()] = 7;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.COMMUNITY.ordinal()] = 8;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.COMMUNITY_INFO.ordinal()] = 9;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.COMMUNITY_PERMISSION_DIALOG.ordinal()] = 10;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.COMMUNITY_SETTINGS.ordinal()] = 11;
        // DASHBOARD likewise is 3 as an activity type but 12 as a fragment type, so the two tables
        // cannot be swapped.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.DASHBOARD.ordinal()] = 12;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.DASHBOARD_FRIENDS.ordinal()] = 13;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.FAVORITE_COMMUNITIES.ordinal()] = 14;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.FRIENDS.ordinal()] = 15;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.FRIEND_REQUESTS.ordinal()] = 16;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.GRAB_FRAGMENT.ordinal()] = 17;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.IGNORE_LIST.ordinal()] = 18;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.INFO_DIALOG.ordinal()] = 19;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.MENU.ordinal()] = 20;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.MUTE_DIALOG.ordinal()] = 21;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.MUTE_LIST.ordinal()] = 22;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.PLAYLIST.ordinal()] = 23;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.PLAYLISTS.ordinal()] = 24;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.PLUGGING_YOU_IN.ordinal()] = 25;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.PROFILE.ordinal()] = 26;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.RIGHT_CONTROLS.ordinal()] = 27;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.RIGHT_MENU.ordinal()] = 28;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.SEARCH_MUSIC.ordinal()] = 29;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.SETTINGS.ordinal()] = 30;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.SOUNDCLOUD_SEARCH.ordinal()] = 31;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.STAFF_LIST.ordinal()] = 32;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.USERS_LIST.ordinal()] = 33;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.VIDEO_PLAYER.ordinal()] = 34;
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.WAIT_LIST.ordinal()] = 35;
        // The last number, 36, equals the count of fragment types listed, with no gaps; any
        // PDJFragmentType constant not named here keeps 0.
        $SwitchMap$com$rowl$plugdj$api$PlugAPI$PDJFragmentType[PlugAPI.PDJFragmentType.YOUTUBE_SEARCH.ordinal()] = 36;
    }

}
