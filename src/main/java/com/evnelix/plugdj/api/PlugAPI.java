/*
 * Contract the host app offers to extensions: room state queries, chat, user lookup, app settings,
 * activity and fragment metadata, and event subscription. Extensions subscribe by passing their
 * own PDJExtension, an Event value and an EventListener to addEventListener. Role constants are
 * plain ints held in holder classes that cannot be instantiated. Every method declares Throwable,
 * so callers must catch or rethrow it.
 */
package com.evnelix.plugdj.api;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.evnelix.plugdj.api.activity.PDJActivityInfo;
import com.evnelix.plugdj.api.event.PDJEvent;
import com.evnelix.plugdj.api.fragment.PDJFragmentInfo;

import java.util.concurrent.Future;

/**
 * The public Plug.DJ API interface
 */
public interface PlugAPI {

    /**
     * Generic callback in which T narrows the PDJEvent subtype that a listener receives.
     */
    public interface EventListener<T extends PDJEvent> {

        public void onEvent(T event);

    }

    /**
     * Ordered by value, from NONE at 0 through RESIDENT_DJ at 1000 up to HOST at 5000, in steps of
     * 1000.
     */
    public static final class RoomRole {

        public static final int NONE = 0;
        public static final int RESIDENT_DJ = 1000;
        public static final int BOUNCER = 2000;
        public static final int MANAGER = 3000;
        public static final int CO_HOST = 4000;
        public static final int HOST = 5000;

        private RoomRole() {}

    }

    /**
     * Unlike RoomRole, declaration order does not follow numeric order: PLOT is 750 but listed
     * before PROMOTER at 500, so compare the values and not the positions.
     */
    public static final class GlobalRole {

        public static final int NONE = 0;
        public static final int PLOT = 750;
        public static final int PROMOTER = 500;
        public static final int SITE_MODERATOR = 3000;
        public static final int BRAND_AMBASSADOR = 4000;
        public static final int ADMIN = 5000;

        private GlobalRole() {}

    }

    public enum Event {
        ADVANCE,
        FRIEND_JOIN,
        USER_JOIN,
        USER_LEAVE,
        CHAT,
        GRAB_UPDATE,
        VOTE_UPDATE,
        WAIT_LIST_UPDATE,
        ROOM_JOIN,
        CHROMECAST_SESSION,
    }

    /**
     * Keys passed to getActivityInfo; getFragmentInfo takes the PDJFragmentType values below
     * instead.
     */
    public enum PDJActivityType {
        SETTINGS,
        COMMUNITY,
        DASHBOARD,
        PLAYLISTS,
        PLAYLIST,
        SEARCH,
        PROFILE,
        BADGES,
        FRIENDS,
        PREVIEW,
    }

    public enum PDJFragmentType {
        SETTINGS,
        COMMUNITIES,
        FAVORITE_COMMUNITIES,
        PROFILE,
        FRIENDS,
        ALL_FRIENDS,
        FRIEND_REQUESTS,
        PLAYLISTS,
        PLAYLIST,
        ADD_MEDIA,
        SEARCH_MUSIC,
        YOUTUBE_SEARCH,
        SOUNDCLOUD_SEARCH,
        MENU,
        COMMUNITY,
        DASHBOARD_FRIENDS,
        GRAB_FRAGMENT,
        DASHBOARD,
        VIDEO_PLAYER,
        RIGHT_CONTROLS,
        RIGHT_MENU,
        BAN_LIST,
        BOOTH_BAN_LIST,
        IGNORE_LIST,
        MUTE_LIST,
        STAFF_LIST,
        USERS_LIST,
        WAIT_LIST,
        BAN_DIALOG,
        BOOTH_BAN_DIALOG,
        MUTE_DIALOG,
        INFO_DIALOG,
        COMMUNITY_INFO,
        COMMUNITY_SETTINGS,
        COMMUNITY_PERMISSION_DIALOG,
        PLUGGING_YOU_IN,
    }

    public PDJRoomState getCurrentRoomState() throws Throwable;

    public void sendChat(String message) throws Throwable;

    public void chatLog(String message) throws Throwable;

    public PDJUser getUser(int id) throws Throwable;

    public PDJUser getUser(String username) throws Throwable;

    /**
     * Returns a Future instead of the user itself, unlike the two getUser overloads.
     */
    public Future<PDJUser> loadUser(int id) throws Throwable;

    public Context getApplicationContext() throws Throwable;

    public Activity getCurrentActivity() throws Throwable;

    /**
     * The argument is a Fragment subclass, not an Activity subclass.
     */
    public void startActivity(Class<? extends Fragment> fragment) throws Throwable;

    /**
     * The listener parameter is a raw EventListener, so its event type is not checked against the
     * Event value at compile time.
     */
    public void addEventListener(PDJExtension extension, Event event, EventListener listener) throws Throwable;

    public void run(Runnable runnable) throws Throwable;

    public void runAsync(Runnable runnable) throws Throwable;

    public boolean getAppSetting(String setting) throws Throwable;

    public void setAppSetting(String setting, boolean enabled) throws Throwable;

    public PDJActivityInfo getActivityInfo(PDJActivityType activityType) throws Throwable;

    public PDJFragmentInfo getFragmentInfo(PDJFragmentType fragmentType) throws Throwable;

}
