/*
 * Hosts an avatar scene drawn on a TextureView by a SceneRendererThread and keeps it in step with
 * the room. Websocket events (advance, join, leave, vote, user update) and app events (room state,
 * going to background) become renderer calls. The renderer follows both the surface callbacks and
 * the fragment lifecycle: it is built after a posted layout pass, started once the surface exists,
 * paused in onStop, resumed or rebuilt in onResume, and stopped and dropped in onDestroy. Every
 * renderer call goes through a safe call, so events that arrive while no renderer exists are
 * dropped.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.avatar.widget.AvatarScene
import com.evnelix.plugdj.android.avatar.widget.SceneRendererThread
import com.evnelix.plugdj.android.util.event.ActivityEventHandler
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.events.UserJoinEvent
import com.evnelix.plugdj.api.events.UserLeaveEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.events.VoteEvent
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.PDJUser
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import java.util.Collections

class CommunitySceneFragment : BaseFragment(), TextureView.SurfaceTextureListener, WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener {

    /**
     * Null until the posted runnable or a surface callback builds one; replaced by createRenderer
     * and cleared in onDestroy.
     */
    private var renderer: SceneRendererThread? = null

    /**
     * Only ever set to true, in onSurfaceTextureAvailable; onResume uses it to choose between
     * resuming and rebuilding.
     */
    private var surfaceReady = false

    private lateinit var textureView: TextureView

    /**
     * Built inside the posted runnable so the TextureView width is read after layout; onDestroy
     * clears it.
     */
    private var sceneConfig: AvatarScene? = null

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * The renderer is stopped but kept, so the next onSurfaceTextureAvailable sees STOPPED and
     * rebuilds it. Returning true lets the framework release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        PlugDJ.logDebug("CommunitySceneFragment: stopping renderer <- onSurfaceTextureDestroyed")
        renderer?.stopRenderer()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        PlugDJ.logDebug("CommunitySceneFragment: creating renderer <- onSurfaceTextureAvailable")
        surfaceReady = true
        // If the surface arrives before the posted runnable, sceneConfig is still null and nothing
        // is built here; the runnable then starts the renderer because the texture is available.
        if (renderer == null && sceneConfig != null) {
            renderer = SceneRendererThread(PlugDJInstance.getCurrent(), textureView, sceneConfig!!)
        }
        renderer?.let {
            PlugDJ.logDebug("Thread status: " + it.status.name)
            // If start() throws IllegalThreadStateException, the trace is printed and the current
            // renderer is left as it is.
            if (it.status == SceneRendererThread.Status.NOT_STARTED) {
                try {
                    it.start()
                } catch (e: IllegalThreadStateException) {
                    e.printStackTrace()
                }

            } else if (it.status == SceneRendererThread.Status.STOPPED) {
                // A STOPPED renderer is not restarted; createRenderer swaps in a new instance and
                // starts it.
                createRenderer()
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_community_scene, container, false)

        textureView = view?.findViewById(R.id.sceneTextureView) as TextureView

        textureView.setSurfaceTextureListener(this)

        // This block runs after inflation returns, so the width passed to AvatarScene is the
        // measured one.
        textureView.post(object : Runnable {
            override fun run() {
                sceneConfig = AvatarScene(textureView.context, textureView.width)
                renderer = SceneRendererThread(PlugDJInstance.getCurrent(), textureView, sceneConfig!!)

                // It starts only when the surface already exists; otherwise
                // onSurfaceTextureAvailable starts it later.
                if (textureView.isAvailable && !renderer!!.isAlive) {
                    renderer!!.start()
                }
                // A room state that is already loaded fills the scene at once, without waiting for
                // a RoomStateEvent.
                pdjActivity.plugDJ?.roomManager?.roomState?.let {
                    loadRoomState(it)
                }
            }
        })

        val songFragment = SongBarFragment()


        var ft = childFragmentManager.beginTransaction()
        ft.add(R.id.scene_layout_container, songFragment)
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.commit()

        // Events registered here reach the two onAppEvent overloads; onDestroy unregisters from
        // both managers.
        if (pdjActivity.plugDJ != null) {
            // add websocket listeners
            pdjActivity.plugDJ!!.sessionManager.register(this,
                    AdvanceEvent::class.java,
                    UserJoinEvent::class.java,
                    UserLeaveEvent::class.java,
                    VoteEvent::class.java,
                    UserUpdateEvent::class.java)

            pdjActivity.plugDJ!!.connectionManager.register(this, RoomStateEvent::class.java, ActivityEventHandler::class.java)

        }
        return view
    }


    /**
     * For users [A, B, C], the shuffle may give [C, A, B]. The old scene is reset, the state is
     * set, and each user joins in that order. updateCurrentDj runs last, after every user is
     * placed.
     */
    private fun loadRoomState(currentRoomState: PDJRoomState, removeOld: Boolean = true) {
        // The copy keeps the shuffle from reordering the room state's own list.
        val usersNewRandomOrder = java.util.ArrayList(currentRoomState.users)
        Collections.shuffle(usersNewRandomOrder) // shuffle the users

        if (removeOld) {
            renderer?.onRoomReset()
        }
        renderer?.setRoomState(currentRoomState)
        for (user in usersNewRandomOrder) {
            addUser(user)
        }
        renderer?.updateCurrentDj()
    }

    override fun onAppEvent(instance: PlugDJ?, event: AppEvent?, data: Any?) {
        if (event is RoomStateEvent) {
            loadRoomState(event.state)
        } else if (event is ActivityEventHandler) {
            onAppWentInBackground()
        }

    }

    /**
     * What data holds depends on the event: a PDJRoomUser on join, an Int id on leave, a PDJUser
     * on update, a VoteEvent.Vote on vote. Any other type makes the cast throw.
     */
    override fun onAppEvent(instance: PlugDJ, handler: EventHandler?, roomState: PDJRoomState, data: Any?) {
        when (handler) {
            is AdvanceEvent -> onAdvance()
            is UserJoinEvent -> addUser(data as PDJRoomUser)
            is UserLeaveEvent -> removeUser(data as Int)
            is UserUpdateEvent -> updateUser(data as PDJUser)
            is VoteEvent -> {
                val vote = data as VoteEvent.Vote
                // The voter is looked up in the instance's current room state by the vote id;
                // updateVote needs it to be non-null.
                val user = instance.roomManager.roomState.getUser(vote.id)
                updateVote(user!!, vote.vote)
            }
        }
    }

    private fun updateUser(user: PDJUser) {
        renderer?.setAvatar(user)
    }

    private fun onAppWentInBackground() {
        PlugDJ.logDebug("onAppWentInBackground ${renderer}")

        renderer?.releaseSprites()
    }

    /**
     * A vote is passed to the renderer through onUserAdded, together with the vote value.
     */
    private fun updateVote(user: PDJRoomUser, vote: Int) {
        renderer?.onUserAdded(user, vote)
    }

    private fun removeUser(id: Int) {
        renderer?.removeUserById(id)

    }

    /**
     * A track advance clears every vote shown in the scene.
     */
    private fun onAdvance() {
        renderer?.clearVotes()
    }

    private fun addUser(user: PDJRoomUser) {
        renderer?.onUserJoined(user)
    }

    override fun onResume() {
        PlugDJ.logDebug("CommunitySceneFragment:onResume")

        // A paused renderer is resumed. A missing or STOPPED one is rebuilt, but only if the
        // surface has been ready. Without a surface, creation is left to
        // onSurfaceTextureAvailable.
        if (surfaceReady && renderer != null && renderer!!.isPaused) {
            renderer?.resumeRenderer()
        } else if (surfaceReady) {
            if (renderer == null) {
                createRenderer()
            } else if (renderer == null) {
                PlugDJ.logDebug("else")
            } else if (renderer!!.status == SceneRendererThread.Status.STOPPED) {
                createRenderer()
            } else {
                PlugDJ.logDebug("else")
            }
        } else {
            PlugDJ.logDebug("else")
        }
        // Whichever renderer exists after these branches reloads its avatars.
        renderer?.loadAllAvatars()

        super.onResume()
    }

    private fun createRenderer() {

        PlugDJ.logDebug("scene: $sceneConfig renderer: ${renderer}")

        // a scene built here is only handed to the new renderer, not stored
        val scene = sceneConfig ?: AvatarScene(context!!, view!!.width)
        renderer = SceneRendererThread(PlugDJInstance.getCurrent(), textureView, scene)
        // Room state here is read from PlugDJ.getInstance(), and avatars are loaded before the
        // thread starts.
        val roomState = PlugDJ.getInstance().roomManager.roomState
        if (roomState != null) {
            renderer?.setRoomState(roomState)
            renderer?.loadAllAvatars()
        }
        renderer?.start()
        PlugDJ.logDebug("creating new thread!!!!")
    }


    /**
     * The renderer is paused, not stopped, so onResume can continue it.
     */
    override fun onStop() {
        PlugDJ.logDebug("CommunitySceneFragment: pausing renderer <- onStop")
        renderer?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Sprites are released before the thread stops. Clearing the field then turns any later
        // event handler into a no-op.
        renderer?.releaseSprites()
        renderer?.stopRenderer()
        renderer = null
        if (pdjActivity.plugDJ != null) {
            pdjActivity.plugDJ!!.sessionManager.unregister(this)
            pdjActivity.plugDJ!!.connectionManager.unregister(this)
        }
        sceneConfig = null
        super.onDestroy()
    }

}
