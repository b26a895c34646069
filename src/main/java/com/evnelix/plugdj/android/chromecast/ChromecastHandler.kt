/*
 * Forwards room activity to a Google Cast receiver by turning websocket events and app events into
 * PDJChromecast models and sending them over the current cast session. SessionListener turns cast
 * lifecycle callbacks into changes of androidOptions.chromecastConnected and into
 * CastSessionStartedEvent or CastSessionEndedEvent on connectionManager. appEventListener receives
 * those events back and reacts: on start it pushes the user and a room snapshot, and on end it
 * reports the session length to the analytics tracker. Most forwarding branches check
 * chromecastConnected first, so nothing is sent while no receiver is connected. castContext is
 * only assigned inside PlugDJ.runOnMainThread, so isCastSessionActive checks whether it is
 * initialized yet.
 */
package com.evnelix.plugdj.android.chromecast

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.CastSessionEndedEvent
import com.evnelix.plugdj.api.appevents.CastSessionStartedEvent
import com.evnelix.plugdj.api.appevents.EmptyEvent
import com.evnelix.plugdj.api.appevents.ChatHistoryEvent
import com.evnelix.plugdj.api.appevents.ChatAddedEvent
import com.evnelix.plugdj.api.appevents.ErrorEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.events.ChatDeleteEvent
import com.evnelix.plugdj.api.events.GrabEvent
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.events.VoteEvent
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages
import com.evnelix.plugdj.api.model.PDJChromecastAdvance
import com.evnelix.plugdj.api.model.PDJChromecastChat
import com.evnelix.plugdj.api.model.PDJChromecastChatDelete
import com.evnelix.plugdj.api.model.PDJChromecastControl
import com.evnelix.plugdj.api.model.PDJChromecastEvent
import com.evnelix.plugdj.api.model.PDJChromecastGrab
import com.evnelix.plugdj.api.model.PDJChromecastMe
import com.evnelix.plugdj.api.model.PDJChromecastModel
import com.evnelix.plugdj.api.model.PDJChromecastRoomLeave
import com.evnelix.plugdj.api.model.PDJChromecastRoomRoleUpdate
import com.evnelix.plugdj.api.model.PDJChromecastRoomState
import com.evnelix.plugdj.api.model.PDJChromecastVote
import com.evnelix.plugdj.api.model.PDJMe
import com.evnelix.plugdj.api.model.PDJPlayback
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJUserChatMessage
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AbstractPlugDJManager
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher

/**
 * Owns one cast session listener and two event listeners; init wires them up, and unregister
 * removes them again.
 */
class ChromecastHandler(
    instance: PlugDJInstance
) : AbstractPlugDJManager(instance) {
    /**
     * Used as the label of the "Session Start" analytics hit, so callers update it to say which
     * screen casting began from; until then the label is "Dashboard".
     */
    var currentPage : String = "Dashboard"

    private lateinit var castContext: CastContext
    private val sessionListener = SessionListener()

    private val eventListener : WebSocketEventDispatcher.WebSocketEventListener
    private val appEventListener : AppEventManager.AppEventListener

    /**
     * Stays 0 until a CastSessionStartedEvent arrives; the end handler subtracts it from the
     * current time to get the session length.
     */
    private var sessionStartTime: Long = 0L

    init {
        // The cast context is fetched and the listener attached on the main thread, as the Cast
        // framework requires; if a cast session already exists at that point, the handler starts
        // out marked as connected.
        PlugDJ.runOnMainThread{
            castContext = CastContext.getSharedInstance(instance.context)
            castContext.sessionManager.addSessionManagerListener(sessionListener)
            if(isCastSessionActive()) {
                instance.androidOptions.chromecastConnected = true
            }
        }

        // Maps each websocket event type to a send call, casting the untyped data payload to the
        // type that event carries.
        eventListener = object : WebSocketEventDispatcher.WebSocketEventListener {
            override fun onAppEvent(plugDJ: PlugDJ, event: EventHandler?, roomState: PDJRoomState?, data: Any?){
                if (event is AdvanceEvent){
                    if(instance.androidOptions.chromecastConnected)
                        this@ChromecastHandler.sendAdvance(roomState, data as PDJPlayback)
                }else if (event is VoteEvent){
                    if(instance.androidOptions.chromecastConnected){
                        val vote = data as VoteEvent.Vote
                        this@ChromecastHandler.sendVote(vote.id, vote.vote)
                    }
                }else if (event is GrabEvent){
                    if(instance.androidOptions.chromecastConnected)
                        this@ChromecastHandler.sendGrab(data as Int)
                }else if (event is ChatDeleteEvent){
                    if(instance.androidOptions.chromecastConnected)
                        this@ChromecastHandler.sendChatDelete(data as String)
                }else if(event is ModStaffEvent){
                    if(instance.androidOptions.chromecastConnected) {
                        val users = (data as ModStaffEvent.ModStaff).users
                        // lastOrNull takes the final entry for the current user, so if the list
                        // names them twice the later role wins; if they are not listed, nothing is
                        // sent.
                        val newRole = users.lastOrNull { it.userId == this@ChromecastHandler.plugDJ.me.id }
                        newRole?.apply {
                            this@ChromecastHandler.sendRoomRoleUpdate(newRole.newRole)
                        }
                    }
                }else if(event is UserUpdateEvent){
                    if(!instance.androidOptions.chromecastConnected){

                    }
                }
            }
        }

        // Receives app events published on connectionManager, including the cast start and end
        // events published by SessionListener below.
        appEventListener = object : AppEventManager.AppEventListener {
            override fun onAppEvent(plugDJ: PlugDJ?, event: AppEvent?, data: Any?) {
                // This local instance shadows the constructor parameter, so every branch reads
                // state from the PlugDJ that published the event.
                val instance = plugDJ as PlugDJInstance
                if (event is RoomStateEvent) {
                    if(instance.androidOptions.chromecastConnected)
                        this@ChromecastHandler.sendRoomState(event.state)
                }else if (event is CastSessionStartedEvent) {
                    // This branch does not check chromecastConnected, because onSessionStarted
                    // publishes this event before it sets the flag. A resumed session publishes it
                    // too, which restarts the timer.
                    sessionStartTime = System.currentTimeMillis()

                    this@ChromecastHandler.sendMe(instance.me)
                    val roomManager = instance.roomManager
                    // The room state is only sent when one exists; the user info always goes
                    // first.
                    if (roomManager.roomState != null)
                        this@ChromecastHandler.sendRoomState(roomManager.roomState)

                    val tracker = ((this@ChromecastHandler.plugDJ as PlugDJInstance).context.applicationContext as PlugDJApplication).tracker
                    tracker.send(HitBuilders.EventBuilder()
                            .setCategory("Chromecast")
                            .setAction("Session Start")
                            .setLabel(currentPage)
                            .build())
                }else if (event is ChatAddedEvent){
                    if(instance.androidOptions.chromecastConnected) {
                        val roomManager = instance.roomManager
                        val roomState = roomManager.roomState
                        // Chat is only forwarded when the loaded room state belongs to the room
                        // that roomManager currently holds, matched by slug.
                        if(roomState != null
                                && roomState.meta.slug == roomManager.room.slug) {
                            // A chat that is not a boxed message list returns from the whole
                            // listener call, so nothing is sent for it.
                            val chat = event.chat as? PDJBoxedUserChatMessages ?: return
                            for (message in chat.chatMessages) {
                                this@ChromecastHandler.sendChat(message)
                            }
                        }
                    }
                }else if(event is ChatHistoryEvent) {
                    if (instance.androidOptions.chromecastConnected) {
                        val roomManager = instance.roomManager
                        val roomState = roomManager.roomState
                        if(roomState != null
                                && roomState.meta.slug == roomManager.room.slug){
                            for(message in event.messages) {
                                this@ChromecastHandler.sendChat(message)
                            }
                        }
                    }
                }else if (event is CastSessionEndedEvent) {
                    // Integer division gives whole minutes, rounded down: 29 min 59 s gives 29 and
                    // the label "Session <30m", while exactly 45 minutes gives "<60", and 60 or
                    // more gives ">60".
                    val tookTime = (System.currentTimeMillis() - sessionStartTime) / 60_000
                    PlugDJ.logDebug("CHROMECAST Session $tookTime")

                    val tracker = ((this@ChromecastHandler.plugDJ as PlugDJInstance).context.applicationContext as PlugDJApplication).tracker
                    tracker.send(HitBuilders.EventBuilder()
                            .setCategory("Chromecast")
                            .setAction("Session End")
                            .setLabel("Session ${if(tookTime < 15){
                                "<15"
                            }else if(tookTime < 30){
                                "<30"
                            }else if(tookTime < 45){
                                "<45"
                            }else if(tookTime < 60){
                                "<60"
                            }else ">60"}m")
                            .build())
                }else if(event is ErrorEvent){
                    // On an error, the receiver is told to leave the room so it stops showing it.
                    if(instance.androidOptions.chromecastConnected)
                        this@ChromecastHandler.sendRoomLeave()
                }
            }
        }

        // This is the app's own sessionManager, not the cast one: websocket events arrive here,
        // and app events arrive through connectionManager.
        plugDJ.sessionManager.register(eventListener, AdvanceEvent::class.java, VoteEvent::class.java, GrabEvent::class.java,
                ChatDeleteEvent::class.java, UserUpdateEvent::class.java, ModStaffEvent::class.java)
        plugDJ.connectionManager.register(appEventListener, RoomStateEvent::class.java, CastSessionStartedEvent::class.java,
                ChatAddedEvent::class.java, ChatHistoryEvent::class.java, CastSessionEndedEvent::class.java, ErrorEvent::class.java)
    }

    fun sendRoomRoleUpdate(role: Int){
        sendModel(PDJChromecastRoomRoleUpdate(role))
    }

    fun sendChatDelete(chatId: String){
        sendModel(PDJChromecastChatDelete(chatId))
    }

    fun sendVote(id: Int, vote: Int){
        sendModel(PDJChromecastVote(id, vote))
    }

    fun sendGrab(id: Int){
        sendModel(PDJChromecastGrab(id))
    }

    /**
     * Returns false until the main-thread block in init has assigned castContext, and also when no
     * cast session is current.
     */
    fun isCastSessionActive() : Boolean {
        return if(::castContext.isInitialized) (castContext.sessionManager.currentCastSession != null) else false
    }

    /**
     * sendSnooze and sendRefresh both send a PDJChromecastControl that differs only in its command
     * string.
     */
    fun sendSnooze(){
        sendModel(PDJChromecastControl("snooze"))
    }

    fun sendRefresh(){
        sendModel(PDJChromecastControl("refresh"))
    }

    fun sendChat(chatMessage: PDJUserChatMessage){
        sendModel(PDJChromecastChat(chatMessage))
    }

    /**
     * The model also receives plugDJ, not just the user, to build its payload.
     */
    fun sendMe(me: PDJMe){
        sendModel(PDJChromecastMe(me, plugDJ))
    }

    fun sendRoomLeave(){
        sendModel(PDJChromecastRoomLeave())
    }

    /**
     * Flattens every boxed chat entry in the chat history into one list, keeping its order and
     * skipping other chat types, so the receiver gets the backlog together with the state.
     */
    fun sendRoomState(roomState: PDJRoomState){
        val chats = ArrayList<PDJUserChatMessage>()
        plugDJ.chatHistoryManager.chats.filterIsInstance<PDJBoxedUserChatMessages>().forEach {
            it.chatMessages.forEach {
                chats.add(it)
            }

        }
        sendModel(PDJChromecastRoomState(roomState, chats))
    }

    fun sendAdvance(roomState: PDJRoomState?, playback: PDJPlayback){
        // Without a room state or a current DJ, the DJ id sent is -1, and the username is null
        // when getUser finds no match.
        val currentDJId = roomState?.booth?.currentDJ ?: -1
        val currentDJUsername = (roomState?.getUser(currentDJId))?.username
        sendModel(PDJChromecastAdvance(currentDJId, currentDJUsername, playback))
    }

    // Sends the model as JSON on the app's cast channel; any failure is ignored.
    fun <T : PDJChromecastModel> sendModel(chromecastModel: T){
        try{
            // When no cast session is current, the ?. call sends nothing. If castContext is still
            // uninitialized, the exception thrown lands in the catch.
            castContext.sessionManager.currentCastSession?.sendMessage("urn:x-cast:com.evnelix.plugdj", PlugDJ.gson.toJson(PDJChromecastEvent(chromecastModel)))
        }catch (e : Exception) {
        }
    }

    fun stopSession(){
        if(isCastSessionActive()) {
            // Passing true ends the session and also stops the receiver application, not just this
            // sender's connection.
            castContext.sessionManager.endCurrentSession(true)
        }
    }

    /**
     * Stops casting, then detaches the cast listener and both event listeners registered in init,
     * after which the handler no longer reacts to cast or room events.
     */
    fun unregister() {
        stopSession()
        castContext.sessionManager.removeSessionManagerListener(sessionListener)

        plugDJ.sessionManager.unregister(eventListener)
        plugDJ.connectionManager.unregister(appEventListener)
    }

    /**
     * Translates Cast session callbacks into the connected flag and app events, so the rest of the
     * handler works only with app events.
     */
    inner class SessionListener : SessionManagerListener<Session> {

        /**
         * The flag is set as soon as a session begins connecting, so the forwarding branches
         * already pass their checks before onSessionStarted runs; an EmptyEvent is published on
         * connectionManager at the same time.
         */
        override fun onSessionStarting(session: Session) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance
            if (instance != null){
                instance.androidOptions.chromecastConnected = true
                instance.connectionManager.publish(EmptyEvent())
            }
        }

        override fun onSessionStarted(session: Session, sessionId: String) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance
            // The event is published before the flag is set to true, which is why the start branch
            // above sends without checking the flag.
            instance.connectionManager.publish(CastSessionStartedEvent())
            instance.androidOptions.chromecastConnected = true

        }

        override fun onSessionStartFailed(session: Session, error: Int) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance
            if (instance != null) {
                instance.androidOptions.chromecastConnected = false
                instance.connectionManager.publish(CastSessionEndedEvent())
            }
        }

        /**
         * The flag stays true here; when a session ends normally, CastSessionEndedEvent is
         * published here and again in onSessionEnded.
         */
        override fun onSessionEnding(session: Session) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance
            if (instance != null) {
                instance.connectionManager.publish(CastSessionEndedEvent())
            }
        }

        override fun onSessionEnded(session: Session, error: Int) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance

            if (instance != null) {
                instance.androidOptions.chromecastConnected = false
                instance.connectionManager.publish(CastSessionEndedEvent())
            }

        }

        /**
         * A resumed session is handled like a new start: the flag is set and the start event
         * resends the user info and room state.
         */
        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            val instance = this@ChromecastHandler.plugDJ as PlugDJInstance
            if (instance != null) {
                instance.androidOptions.chromecastConnected = true
                instance.connectionManager.publish(CastSessionStartedEvent())
            }
        }

        /**
         * Only the end event is published here; chromecastConnected is left unchanged.
         */
        override fun onSessionResumeFailed(session: Session, error: Int) {
            val plugDJ = this@ChromecastHandler.plugDJ
            plugDJ?.let {
                plugDJ.connectionManager.publish(CastSessionEndedEvent())
            }
        }

        /**
         * Suspension and resuming leave the flag as it is and publish nothing.
         */
        override fun onSessionSuspended(session: Session, reason: Int) {}

        override fun onSessionResuming(session: Session, sessionId: String) {}

    }

}
