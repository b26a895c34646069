/*
 * Connects the app to loaded extensions. ExtensionPlugApi implements PlugAPI on top of the app's
 * managers, receives room and app events through its two onAppEvent callbacks, and turns them into
 * PlugAPI events for listeners that extensions register per event. It keeps a room-state wrapper
 * whose users list it edits as users join and leave, one executor per extension for runAsync, and
 * the current Activity that the UI sets. stopExtension drops an extension's listeners and shuts
 * down its executor. ExtensionBoundApi wraps any PlugAPI for one extension and checks that the
 * extension is enabled before each delegated call.
 */
package com.evnelix.plugdj.android.extension.api.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.extension.ExtensionManager
import com.evnelix.plugdj.api.PDJExtension
import com.evnelix.plugdj.api.PDJUser
import com.evnelix.plugdj.api.PlugAPI
import com.evnelix.plugdj.api.activity.PDJActivityInfo
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.ChatAddedEvent
import com.evnelix.plugdj.api.appevents.EmptyEvent
import com.evnelix.plugdj.api.appevents.CastSessionStartedEvent
import com.evnelix.plugdj.api.appevents.CastSessionEndedEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent
import com.evnelix.plugdj.api.event.PDJEvent
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.events.DjListUpdateEvent
import com.evnelix.plugdj.api.events.GrabEvent
import com.evnelix.plugdj.api.events.UserJoinEvent
import com.evnelix.plugdj.api.events.UserLeaveEvent
import com.evnelix.plugdj.api.events.VoteEvent
import com.evnelix.plugdj.api.fragment.PDJFragmentInfo
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.PDJSystemChatMessage
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.CommunityActivity
import com.evnelix.plugdj.ui.DashboardActivity
import com.evnelix.plugdj.ui.ExtensionFragmentActivity
import com.evnelix.plugdj.ui.FriendsActivity
import com.evnelix.plugdj.ui.MyPlaylistsActivity
import com.evnelix.plugdj.ui.MyStuffActivity
import com.evnelix.plugdj.ui.PlaylistActivity
import com.evnelix.plugdj.ui.PreviewActivity
import com.evnelix.plugdj.ui.ProfileActivity
import com.evnelix.plugdj.ui.SearchMusicActivity
import com.evnelix.plugdj.ui.SettingsActivity
import com.evnelix.plugdj.ui.fragments.AddMediaFragment
import com.evnelix.plugdj.ui.fragments.GrabFragment
import com.evnelix.plugdj.ui.fragments.MenuFragment
import com.evnelix.plugdj.ui.fragments.MyPlaylistsFragment
import com.evnelix.plugdj.ui.fragments.SettingsFragment
import com.evnelix.plugdj.ui.fragments.PlaylistFragment
import com.evnelix.plugdj.ui.fragments.profile.ProfileFragment
import com.evnelix.plugdj.ui.fragments.community.BanUserDialogFragment
import com.evnelix.plugdj.ui.fragments.community.BoothBanDialog
import com.evnelix.plugdj.ui.fragments.community.MuteUserDialogFragment
import com.evnelix.plugdj.ui.fragments.community.CommunityFragment
import com.evnelix.plugdj.ui.fragments.community.CommunityMetaFragment
import com.evnelix.plugdj.ui.fragments.community.CommunitySettingsFragment
import com.evnelix.plugdj.ui.fragments.community.PlayerFragment
import com.evnelix.plugdj.ui.fragments.community.PluggingInFragment
import com.evnelix.plugdj.ui.fragments.community.RightMenuFragment
import com.evnelix.plugdj.ui.fragments.community.RightMenuFragment2
import com.evnelix.plugdj.ui.fragments.community.RolePermissionsDialog
import com.evnelix.plugdj.ui.fragments.community.lists.BanListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.BoothBanListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.CommunityMuteListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.IgnoreListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.StaffListFragment
import com.evnelix.plugdj.ui.fragments.community.lists.StaffListFragment2
import com.evnelix.plugdj.ui.fragments.community.lists.WaitListFragment
import com.evnelix.plugdj.ui.fragments.dashboard.CommunitiesFragment
import com.evnelix.plugdj.ui.fragments.dashboard.DashboardFragment
import com.evnelix.plugdj.ui.fragments.dashboard.FavoriteCommunitiesFragment
import com.evnelix.plugdj.ui.fragments.friends.FriendsListFragment
import com.evnelix.plugdj.ui.fragments.friends.FriendInvitesFragment
import com.evnelix.plugdj.ui.fragments.friends.FriendsFragment
import com.evnelix.plugdj.ui.fragments.search.SearchMusicFragment
import com.evnelix.plugdj.ui.fragments.search.SoundCloudSearchFragment
import com.evnelix.plugdj.ui.fragments.search.YoutubeSearchFragment
import com.evnelix.plugdj.utils.TextBuilder
import com.evnelix.plugdj.utils.Utils

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Constructing an instance registers it with both managers straight away, so events can arrive
 * before any extension has added listeners. Dispatches made then find no listener map and do
 * nothing.
 */
class ExtensionPlugApi(private val plugDJAndroid: PlugDJInstance, private val extensionsManager: ExtensionManager) : PlugAPI, WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener {

    /**
     * startActivity dereferences this with !!, so it must be non-null whenever an extension calls
     * that method.
     */
    private var currentActivity: Activity? = null
    /**
     * Keyed by event, then by owning extension, then that extension's listeners in registration
     * order. Keying by extension lets removeListeners drop one extension's listeners with a single
     * remove per event.
     */
    private val eventListeners = HashMap<PlugAPI.Event, HashMap<PDJExtension, MutableList<PlugAPI.EventListener<PDJEvent>>>>()
    /**
     * runAsync creates an entry lazily, at most one per extension, and stopExtension shuts it down
     * and removes it. Both the put and the remove happen while holding this map's monitor.
     */
    private val extensionExecutors = HashMap<PDJExtension, ExecutorService>()
    /**
     * The last manager state seen by getCurrentRoomState. It is compared with equals to decide
     * whether wrappedRoomState must be rebuilt.
     */
    private var cachedRoomState: PDJRoomState? = null
    /**
     * The wrapper handed to extensions. It is null whenever cachedRoomState is null.
     */
    private var wrappedRoomState: com.evnelix.plugdj.api.PDJRoomState? = null

    init {
        // These room events reach the onAppEvent overload that also receives a room state, and
        // every class listed here has a branch there.
        plugDJAndroid.sessionManager.register(this, AdvanceEvent::class.java, UserJoinEvent::class.java, UserLeaveEvent::class.java, DjListUpdateEvent::class.java, VoteEvent::class.java, GrabEvent::class.java)
        // These app events reach the two-argument onAppEvent overload, and every class listed here
        // has a branch there.
        plugDJAndroid.connectionManager.register(this, ChatAddedEvent::class.java, RoomStateEvent::class.java, EmptyEvent::class.java, CastSessionStartedEvent::class.java, CastSessionEndedEvent::class.java)
    }

    @Throws(InterruptedException::class)
    fun stopExtension(extension: PDJExtension) {
        // Listeners are removed first, so no further events reach the extension while its executor
        // drains.
        removeListeners(extension)

        val extensionExecutor = extensionExecutors[extension]
        if (extensionExecutor != null) {
            // shutdown refuses new tasks. awaitTermination then gives running and queued tasks up
            // to 500 ms, and shutdownNow interrupts whatever is still running and discards
            // anything still queued.
            extensionExecutor.shutdown()
            extensionExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)
            extensionExecutor.shutdownNow()
            // Once the entry is gone, a later runAsync for the same extension creates a fresh
            // executor instead of reusing the terminated one.
            synchronized(extensionExecutors) { extensionExecutors.remove(extension) }
        }
    }

    override fun run(runnable: Runnable) {
        // This goes straight to PlugDJ.runOnMainThread. Unlike runAsync, no extension lookup or
        // executor is involved.
        PlugDJ.runOnMainThread(runnable)
    }

    // Runs the runnable on the executor of the extension whose class loader loaded it
    override fun runAsync(runnable: Runnable) {
        // The runnable's class loader is compared by equality with each loader in
        // extensionLoaders. A runnable whose class matches no entry, or whose name finds no
        // extension, is dropped without running.
        extensionsManager.extensionLoaders.entries.firstOrNull { it.value == runnable.javaClass.classLoader }?.let {
            val extension = extensionsManager.findExtensionByName(it.key)

            if (extension != null) {
                // The lookup and the creation happen under the map's lock, so two concurrent first
                // calls for one extension share one pool. The pool's core size is the processor
                // count, for example 8 threads on an 8-core device. Tasks go through execute, so
                // none are delayed or periodic.
                val executor = synchronized(extensionExecutors) { when {
                    extensionExecutors.containsKey(extension) -> extensionExecutors[extension]!!
                    else -> Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()).apply { extensionExecutors.put(extension, this) }
                } }

                executor.execute(runnable)
            }
        }
    }

    /**
     * Backslashes must be doubled before quotes are escaped. For the input say "hi", the quote
     * step yields say \"hi\". Running the backslash step after that would give say \\"hi\\", where
     * the quote ends the JSON string early.
     */
    override fun sendChat(chatMessage: String) {
        // Backslashes and quotes are escaped, and other special characters become \uXXXX, so no text breaks the JSON frame.
        // "t" is whole seconds, for example 12_345 ms becomes 12.
        val jsonMessage = TextBuilder("{\"a\":\"chat\",\"p\":\"")
                .append(Utils.escapeUnicode(chatMessage.replace("\\", "\\\\").replace("\"", "\\\"")))
                .append("\",\"t\":").append((System.currentTimeMillis() / 1000))
                .append("}").toString()
        // The text is sent over the websocket as is. This method does not add it to
        // chatHistoryManager.
        plugDJAndroid.webSocket.send(jsonMessage)
    }

    override fun chatLog(logMessage: String) {
        // The message goes only into the local chat history as a system message. Nothing is sent
        // over the websocket.
        plugDJAndroid.chatHistoryManager.addChat(PDJSystemChatMessage(logMessage, true))
    }

    override fun getUser(id: Int): PDJUser? {
        // Linear scan of the wrapped room's users. It returns null when there is no room state or
        // no user matches, and the first match wins.
        return this.currentRoomState?.users?.firstOrNull { it.id == id }
    }

    override fun getUser(username: String): PDJUser? {
        // The comparison is exact and case-sensitive. If two users share a username, the one
        // earlier in the list is returned.
        return this.currentRoomState?.users?.firstOrNull { it.username == username }
    }

    override fun loadUser(id: Int): Future<PDJUser>? {
        return null
    }

    fun setCurrentActivity(activity: Activity?) {
        // Only this setter changes the field, so it holds whatever activity was last passed in,
        // null included.
        this.currentActivity = activity
    }

    override fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    override fun getCurrentRoomState(): com.evnelix.plugdj.api.PDJRoomState? {
        // Uses equals on the manager's state. The wrapper keeps the same instance until the state
        // changes, so edits made to its users list in onAppEvent persist until then.
        if (cachedRoomState != plugDJAndroid.roomManager.roomState) {
            cachedRoomState = plugDJAndroid.roomManager.roomState
            wrappedRoomState = null
            // When the manager has no room state, wrappedRoomState stays null and every caller
            // sees no room.
            cachedRoomState?.let { wrappedRoomState = RoomStateImpl(it) }
        }

        return wrappedRoomState
    }

    override fun addEventListener(extension: PDJExtension, event: PlugAPI.Event, eventListener: PlugAPI.EventListener<PDJEvent>) {
        // The nested maps are created on first use. The list allows duplicates, so registering the
        // same listener twice makes it run twice per event.
        eventListeners.getOrPut(event, { HashMap() }).getOrPut(extension, { ArrayList() }).add(eventListener)
    }

    fun removeListeners(extension: PDJExtension) {
        // Only the extension's entry is removed. The per-event maps stay even when empty, so
        // eventListeners[event] remains non-null after the last extension is gone.
        for (i in eventListeners.values) {
            i.remove(extension)
        }
    }

    private fun dispatchToListeners(event: PlugAPI.Event, pdjEvent: PDJEvent) {
        // Listeners run synchronously on the calling thread. Extensions are visited in HashMap
        // order, which is unspecified, while each extension's own listeners run in registration
        // order. An exception from any listener leaves this method, and later listeners miss that
        // event.
        eventListeners[event]?.let {
            it.values.forEach { it.forEach { it.onEvent(pdjEvent) } }
        }
    }

    /**
     * result carries the event-specific payload, which each branch casts to the type it expects.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, roomState: PDJRoomState?, result: Any?) {
        // Every room event is ignored while there is no room state. Each read of currentRoomState
        // goes through the getter, which rebuilds the wrapper if the manager's state has changed.
        if (currentRoomState != null) {
            when {
                // Only ADVANCE checks for registered listeners before building its payload; the
                // other branches build theirs and let dispatchToListeners find nothing. Because
                // removeListeners keeps empty maps, this check stays true once any extension has
                // registered for ADVANCE.
                event is AdvanceEvent && eventListeners[PlugAPI.Event.ADVANCE] != null -> {
                    val state = currentRoomState
                    dispatchToListeners(PlugAPI.Event.ADVANCE,
                            AdvanceInfo(state!!.playback, state.booth.currentDJ, state.booth.waitingDJs))
                }
                event is UserJoinEvent -> {
                    val state = currentRoomState
                    // result carries the joined user as a PDJRoomUser, and any other type fails
                    // the cast with ClassCastException.
                    val pdjRoomUser = (result as PDJRoomUser)
                    val userImpl = UserImpl(pdjRoomUser)
                    // The user is appended to the wrapper's list before listeners run, so getUser
                    // already finds them inside a USER_JOIN listener. The edit lasts until the
                    // manager's room state changes and the wrapper is rebuilt.
                    state!!.users.add(userImpl)
                    dispatchToListeners(PlugAPI.Event.USER_JOIN, UserJoinImpl(userImpl))

                    // FRIEND_JOIN is sent in addition to USER_JOIN, so a listener registered for
                    // both sees a joining friend twice.
                    if (plugDJAndroid.mediaManager.isFriend(userImpl.id)) {
                        dispatchToListeners(PlugAPI.Event.FRIEND_JOIN, FriendJoinImpl(userImpl))
                    }
                }
                event is UserLeaveEvent -> {
                    val uid = result as Int
                    // Only the first user with that id is removed. USER_LEAVE is still dispatched
                    // when no such user was in the list.
                    currentRoomState?.let { state ->
                        state.users.firstOrNull { it.id == uid }?.let { state.users.remove(it) }
                    }

                    dispatchToListeners(PlugAPI.Event.USER_LEAVE, UserLeaveImpl(uid))
                }
                event is DjListUpdateEvent -> {
                    // The id list is passed to listeners unchanged. The unchecked cast does not
                    // verify element types, so a wrong element type shows up only when a listener
                    // reads it.
                    val djList = result as List<Int>
                    dispatchToListeners(PlugAPI.Event.WAIT_LIST_UPDATE, WaitlistUpdateImpl(djList))
                }
                event is VoteEvent -> {
                    // result is a VoteEvent.Vote carrying the voter's id and vote. Votes from
                    // users not in the wrapper's list are dropped without dispatch.
                    val voteInfo = result as VoteEvent.Vote
                    currentRoomState?.let { currentRoom ->
                        currentRoom.users.firstOrNull { voteInfo.id == it.id }?.let {
                            dispatchToListeners(PlugAPI.Event.VOTE_UPDATE, VoteUpdate(it, voteInfo.vote))
                        }
                    }
                }
                event is GrabEvent -> {
                    // As with votes, result is the grabbing user's id, and grabs by users not in
                    // the list are not dispatched.
                    val uid = result as Int
                    currentRoomState?.let { currentRoom ->
                        currentRoom.users.firstOrNull { uid == it.id }?.let {
                            dispatchToListeners(PlugAPI.Event.GRAB_UPDATE, GrabUpdate(it))
                        }
                    }
                }
            }
        }
    }

    /**
     * This overload handles the connection manager's events. Only the ROOM_JOIN branch needs a
     * room state.
     */
    override fun onAppEvent(dj: PlugDJ?, event: AppEvent, result: Any?) {
        when (event) {
            is ChatAddedEvent -> {
                // Only boxed user messages reach extensions; other chat types are skipped.
                if (event.chat is PDJBoxedUserChatMessages) {
                    // A box may hold several messages. Each becomes its own CHAT event, in box
                    // order.
                    for (chatMessage in (event.chat as PDJBoxedUserChatMessages).chatMessages) {
                        val m = ChatMessageImpl(chatMessage)
                        dispatchToListeners(PlugAPI.Event.CHAT, ChatImpl(m))
                    }
                }
            }
            is RoomStateEvent -> {
                // The dispatch is posted to the scheduler and from there to the main thread, so it
                // runs later, outside this callback. currentRoomState is read at that later time,
                // and !! throws on the main thread if it is null then.
                PlugDJ.getScheduler().execute {
                    this@ExtensionPlugApi.run(Runnable {
                        dispatchToListeners(PlugAPI.Event.ROOM_JOIN, RoomJoin(currentRoomState!!))
                    })
                }
            }
            is EmptyEvent -> {
                // The three cast events share CHROMECAST_SESSION and differ only in the number
                // passed to ChromecastSessionState.
                dispatchToListeners(PlugAPI.Event.CHROMECAST_SESSION, ChromecastSessionState(1))
            }
            is CastSessionStartedEvent -> {
                dispatchToListeners(PlugAPI.Event.CHROMECAST_SESSION, ChromecastSessionState(2))
            }
            is CastSessionEndedEvent -> {
                dispatchToListeners(PlugAPI.Event.CHROMECAST_SESSION, ChromecastSessionState(0))
            }
        }
    }

    override fun startActivity(fragmentClass: Class<out Fragment>) {
        val bundle = Bundle()
        // The fragment's class name under the "class" key is the only thing passed to
        // ExtensionFragmentActivity.
        bundle.putString("class", fragmentClass.name)

        // The intent is built with the application context but started from currentActivity, so
        // this throws a NullPointerException when no activity has been set.
        val intent = Intent(plugDJAndroid.context, ExtensionFragmentActivity::class.java)
        intent.putExtras(bundle)
        currentActivity!!.startActivity(intent)
    }

    override fun setAppSetting(key: String, setting: Boolean) {
        // The write goes out as a SettingUpdateEvent on the connection manager. getAppSetting
        // reads androidOptions directly, and this method does not change androidOptions.
        plugDJAndroid.connectionManager.publish(SettingUpdateEvent(key, setting))
    }

    override fun getAppSetting(key: String): Boolean {
        // Keys are matched case-insensitively by upper-casing, so "chat_images" becomes
        // "CHAT_IMAGES". Any key not listed returns false, so an unknown key cannot be told apart
        // from a setting that is false. CHROMECAST_MODE reads chromecastConnected.
        when (key.toUpperCase()) {
            "CHAT_IMAGES" -> return plugDJAndroid.androidOptions.chatImages
            "SNOOZED" -> return plugDJAndroid.androidOptions.snoozed
            "PIP_SNOOZED" -> return plugDJAndroid.androidOptions.pipSnoozed
            "NSFW_COMMUNITIES" -> return plugDJAndroid.androidOptions.showNsfw
            "FLOATING_WINDOW" -> return plugDJAndroid.androidOptions.floatingWindow
            "LOCK_SCREEN" -> return plugDJAndroid.androidOptions.lockScreen
            "CHAT_MENTION_SOUND" -> return plugDJAndroid.androidOptions.chatMentionSound
            "VIDEO_STREAM" -> return plugDJAndroid.androidOptions.videoStream
            "CHROMECAST_MODE" -> return plugDJAndroid.androidOptions.chromecastConnected
        }

        return false
    }

    override fun getApplicationContext(): Context {
        return plugDJAndroid.context
    }

    override fun getActivityInfo(activityType: PlugAPI.PDJActivityType): PDJActivityInfo {
        // The when covers every PDJActivityType with no else branch, so a new enum constant fails
        // compilation until a branch is added here. BADGES maps to MyStuffActivity.
        return when (activityType) {
            PlugAPI.PDJActivityType.BADGES -> { DefaultActivityInfo(MyStuffActivity::class.java) }
            PlugAPI.PDJActivityType.COMMUNITY -> { DefaultActivityInfo(CommunityActivity::class.java) }
            PlugAPI.PDJActivityType.DASHBOARD -> { DefaultActivityInfo(DashboardActivity::class.java) }
            PlugAPI.PDJActivityType.FRIENDS -> { DefaultActivityInfo(FriendsActivity::class.java) }
            PlugAPI.PDJActivityType.PLAYLIST -> { DefaultActivityInfo(PlaylistActivity::class.java) }
            PlugAPI.PDJActivityType.PLAYLISTS -> { DefaultActivityInfo(MyPlaylistsActivity::class.java) }
            PlugAPI.PDJActivityType.PREVIEW -> { DefaultActivityInfo(PreviewActivity::class.java) }
            PlugAPI.PDJActivityType.PROFILE -> { DefaultActivityInfo(ProfileActivity::class.java) }
            PlugAPI.PDJActivityType.SEARCH -> { DefaultActivityInfo(SearchMusicActivity::class.java) }
            PlugAPI.PDJActivityType.SETTINGS -> { DefaultActivityInfo(SettingsActivity::class.java) }
        }
    }

    override fun getFragmentInfo(fragmentType: PlugAPI.PDJFragmentType): PDJFragmentInfo {
        // This when is also exhaustive with no else branch. Tags come either from a fragment's own
        // constant or from a literal string. COMMUNITY_INFO and INFO_DIALOG both return
        // CommunityMetaFragment with the same tag, STAFF_LIST maps to StaffListFragment2, and
        // USERS_LIST maps to StaffListFragment.
        return when (fragmentType) {
            PlugAPI.PDJFragmentType.ADD_MEDIA -> { DefaultFragmentInfo(AddMediaFragment.TAG, AddMediaFragment::class.java) }
            PlugAPI.PDJFragmentType.ALL_FRIENDS -> { DefaultFragmentInfo("ALL_FRIENDS_FRAGMENT", FriendsListFragment::class.java) }
            PlugAPI.PDJFragmentType.BAN_DIALOG -> { DefaultFragmentInfo("COMMUNITY_BAN_FRAGMENT", BanUserDialogFragment::class.java) }
            PlugAPI.PDJFragmentType.BAN_LIST -> { DefaultFragmentInfo(BanListFragment.TAG, BanListFragment::class.java) }
            PlugAPI.PDJFragmentType.BOOTH_BAN_DIALOG -> { DefaultFragmentInfo("COMMUNITY_BOOTH_BAN_FRAGMENT", BoothBanDialog::class.java) }
            PlugAPI.PDJFragmentType.BOOTH_BAN_LIST -> { DefaultFragmentInfo(BoothBanListFragment.TAG, BoothBanListFragment::class.java) }
            PlugAPI.PDJFragmentType.COMMUNITIES -> { DefaultFragmentInfo("COMMUNITIES_FRAGMENT", CommunitiesFragment::class.java) }
            PlugAPI.PDJFragmentType.COMMUNITY -> { DefaultFragmentInfo("COMMUNITY_FRAGMENT", CommunityFragment::class.java) }
            PlugAPI.PDJFragmentType.COMMUNITY_INFO -> { DefaultFragmentInfo(CommunityMetaFragment.TAG, CommunityMetaFragment::class.java) }
            PlugAPI.PDJFragmentType.COMMUNITY_PERMISSION_DIALOG -> { DefaultFragmentInfo("COMMUNITY_PERMISSION_FRAGMENT", RolePermissionsDialog::class.java) }
            PlugAPI.PDJFragmentType.COMMUNITY_SETTINGS -> { DefaultFragmentInfo(CommunitySettingsFragment.TAG, CommunitySettingsFragment::class.java) }
            PlugAPI.PDJFragmentType.DASHBOARD -> { DefaultFragmentInfo("DASHBOARD_FRAGMENT", DashboardFragment::class.java) }
            // The name is fully qualified because the imported FriendsFragment, used for FRIENDS,
            // is the one in the friends package.
            PlugAPI.PDJFragmentType.DASHBOARD_FRIENDS -> { DefaultFragmentInfo("DASHBOARD_FRIENDS_FRAGMENT", com.evnelix.plugdj.ui.fragments.dashboard.FriendsFragment::class.java) }
            PlugAPI.PDJFragmentType.FAVORITE_COMMUNITIES -> { DefaultFragmentInfo("FAVORITE_COMMUNITIES_FRAGMENT", FavoriteCommunitiesFragment::class.java) }
            PlugAPI.PDJFragmentType.FRIENDS -> { DefaultFragmentInfo("FRIENDS_FRAGMENT", FriendsFragment::class.java) }
            PlugAPI.PDJFragmentType.FRIEND_REQUESTS -> { DefaultFragmentInfo("FRIEND_REQUESTS_FRAGMENT", FriendInvitesFragment::class.java) }
            PlugAPI.PDJFragmentType.GRAB_FRAGMENT -> { DefaultFragmentInfo(GrabFragment.tagName, GrabFragment::class.java) }
            PlugAPI.PDJFragmentType.IGNORE_LIST -> { DefaultFragmentInfo(IgnoreListFragment.TAG, IgnoreListFragment::class.java) }
            PlugAPI.PDJFragmentType.INFO_DIALOG -> { DefaultFragmentInfo(CommunityMetaFragment.TAG, CommunityMetaFragment::class.java) }
            PlugAPI.PDJFragmentType.MENU -> { DefaultFragmentInfo(MenuFragment.TAG, MenuFragment::class.java) }
            PlugAPI.PDJFragmentType.MUTE_DIALOG -> { DefaultFragmentInfo("COMMUNITY_MUTE_FRAGMENT", MuteUserDialogFragment::class.java) }
            PlugAPI.PDJFragmentType.MUTE_LIST -> { DefaultFragmentInfo(CommunityMuteListFragment.TAG, CommunityMuteListFragment::class.java) }
            PlugAPI.PDJFragmentType.PLAYLIST -> { DefaultFragmentInfo("PLAYLIST_FRAGMENT", PlaylistFragment::class.java) }
            PlugAPI.PDJFragmentType.PLAYLISTS -> { DefaultFragmentInfo("PLAYLISTS_FRAGMENT", MyPlaylistsFragment::class.java) }
            PlugAPI.PDJFragmentType.PLUGGING_YOU_IN -> { DefaultFragmentInfo("PLUGGING_FRAGMENT", PluggingInFragment::class.java) }
            PlugAPI.PDJFragmentType.PROFILE -> { DefaultFragmentInfo("PROFILE_FRAGMENT", ProfileFragment::class.java) }
            PlugAPI.PDJFragmentType.RIGHT_CONTROLS -> { DefaultFragmentInfo("RIGHT_MENU_CONTROLS", RightMenuFragment::class.java) }
            PlugAPI.PDJFragmentType.RIGHT_MENU -> { DefaultFragmentInfo(RightMenuFragment2.TAG, RightMenuFragment2::class.java) }
            PlugAPI.PDJFragmentType.SEARCH_MUSIC -> { DefaultFragmentInfo("SEARCH_MUSIC_FRAGMENT", SearchMusicFragment::class.java) }
            PlugAPI.PDJFragmentType.SETTINGS -> { DefaultFragmentInfo("SETTINGS_FRAGMENT", SettingsFragment::class.java) }
            PlugAPI.PDJFragmentType.SOUNDCLOUD_SEARCH -> { DefaultFragmentInfo(SoundCloudSearchFragment.TAG, SoundCloudSearchFragment::class.java) }
            PlugAPI.PDJFragmentType.STAFF_LIST -> { DefaultFragmentInfo(StaffListFragment2.TAG, StaffListFragment2::class.java) }
            PlugAPI.PDJFragmentType.USERS_LIST -> { DefaultFragmentInfo(StaffListFragment.TAG, StaffListFragment::class.java) }
            PlugAPI.PDJFragmentType.VIDEO_PLAYER -> { DefaultFragmentInfo("PLAYER_FRAGMENT", PlayerFragment::class.java) }
            PlugAPI.PDJFragmentType.WAIT_LIST -> { DefaultFragmentInfo(WaitListFragment.TAG, WaitListFragment::class.java) }
            PlugAPI.PDJFragmentType.YOUTUBE_SEARCH -> { DefaultFragmentInfo(YoutubeSearchFragment.TAG, YoutubeSearchFragment::class.java) }
        }
    }
}

/**
 * Wraps a [PlugAPI] for an extension and rejects every call once that extension is disabled.
 */
class ExtensionBoundApi(private val extension: PDJExtension, private val api: PlugAPI) : PlugAPI {

    /**
     * Runs the given [Runnable]
     * @param runnable The [Runnable] to be run
     */
    override fun run(runnable: Runnable?) {
        ensureEnabled()
        api.run(runnable)
    }

    /**
     * Runs the given [Runnable] asynchronously
     * @param runnable The [Runnable] to be run
     */
    override fun runAsync(runnable: Runnable?) {
        ensureEnabled()
        api.runAsync(runnable)
    }

    /**
     * Sends the given message to the chat
     * @param message The message to be sent
     */
    override fun sendChat(message: String?) {
        ensureEnabled()
        api.sendChat(message)
    }

    /**
     * Logs the given message to the chat
     * @param message The message to log
     */
    override fun chatLog(message: String?) {
        ensureEnabled()
        api.chatLog(message)
    }

    /**
     * Fetches a [PDJUser] with the given user ID
     * @param userId The user's ID
     * @return The [PDJUser] that was found, or null
     */
    override fun getUser(userId: Int): PDJUser? {
        ensureEnabled()
        return api.getUser(userId)
    }

    /**
     * Fetches a [PDJUser] with the given username
     * @param username The user's username
     * @return The [PDJUser] that was found, or null
     */
    override fun getUser(username: String?): PDJUser? {
        ensureEnabled()
        return api.getUser(username)
    }

    /**
     * Loads a [PDJUser] with the given user ID
     * @param userId The user id of the [PDJUser] to load
     * @return A [Future] which gives access to the [PDJUser] once it was loaded
     */
    override fun loadUser(userId: Int): Future<PDJUser?> {
        ensureEnabled()
        return api.loadUser(userId)
    }

    /**
     * @return The current [Activity]
     */
    override fun getCurrentActivity(): Activity {
        ensureEnabled()
        // Property syntax calls the wrapped getCurrentActivity, so the enabled check above runs
        // before every read.
        return api.currentActivity
    }

    /**
     * @return The current [PDJRoomState], or null
     */
    override fun getCurrentRoomState(): com.evnelix.plugdj.api.PDJRoomState? {
        ensureEnabled()
        return api.currentRoomState
    }

    /**
     * Registers an [PlugAPI.EventListener] for a given [PlugAPI.Event]
     * @param extension The Extension which should own this event listener
     * @param event The event this listener is listening for
     * @param eventListener The listener to be called
     */
    override fun addEventListener(extension: PDJExtension, event: PlugAPI.Event, eventListener: PlugAPI.EventListener<*>) {
        // The listener is filed under the extension given as the argument. This wrapper's own
        // extension is used only for the enabled check.
        ensureEnabled()
        api.addEventListener(extension, event, eventListener)
    }

    override fun startActivity(fragmentClass: Class<out Fragment>?) {
        ensureEnabled()
        api.startActivity(fragmentClass)
    }

    /**
     * Sets the app setting with the given key to the given value
     *
     * @param key The preference to set
     * @param value The value to set the preference to
     */
    override fun setAppSetting(key: String, value: Boolean) {
        ensureEnabled()
        api.setAppSetting(key, value)
    }

    /**
     * Returns the value of the app setting with the given key
     *
     * @param key The preference to get
     * @return The value of the given setting
     */
    override fun getAppSetting(key: String): Boolean {
        ensureEnabled()
        return api.getAppSetting(key)
    }

    override fun getApplicationContext(): Context {
        ensureEnabled()
        return api.applicationContext
    }

    override fun getFragmentInfo(fragmentType: PlugAPI.PDJFragmentType): PDJFragmentInfo {
        ensureEnabled()
        return api.getFragmentInfo(fragmentType)
    }

    override fun getActivityInfo(activityType: PlugAPI.PDJActivityType): PDJActivityInfo {
        ensureEnabled()
        return api.getActivityInfo(activityType)
    }

    /**
     * Every override calls this first, so a call from a disabled extension fails with
     * IllegalStateException before anything reaches the wrapped api. The flag is read on every
     * call, so if isEnabled becomes true again, the same wrapper works again.
     */
    private fun ensureEnabled() {
        if(!extension.isEnabled) {
            throw IllegalStateException("This extension has been disabled!")
        }
    }
}
