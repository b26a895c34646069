package com.evnelix.plugdj.android.avatar.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Process
import android.view.TextureView
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.avatar.AvatarFile
import com.evnelix.plugdj.android.avatar.AvatarFrames
import com.evnelix.plugdj.android.avatar.AvatarItem
import com.evnelix.plugdj.android.avatar.AvatarManager
import com.evnelix.plugdj.android.avatar.AvatarManager2
import com.evnelix.plugdj.android.avatar.AvatarType
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.PDJUser
import com.evnelix.plugdj.utils.Callback
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class SceneRendererThread(pdj: PlugDJInstance, private val textureView: TextureView, private val scene: AvatarScene) : Thread("AvatarScene Thread Renderer") {


    /**
     *  Changes to the scene are queued on taskQueue and run only on this
     *  renderer thread, between frames or while the renderer is paused.
     */


    /*
     *  Objects and variables
     */
    private val plugDJ: PlugDJInstance
    private val avatarManager: AvatarManager2
    private val avatarRegistry: AvatarManager
    private val lock = Object()
    /**
     * Volatile so the flag set by stopRenderer on another thread is seen by the loop.
     */
    @Volatile
    private var running = true
    /**
     * Only read and written on the renderer thread inside drawFrame.
     */
    private var initialized = false
    private var ownAvatar: AvatarSprite? = null
    private val taskQueue: Queue<Runnable> = ConcurrentLinkedQueue()
    private val userAvatarMap = ConcurrentHashMap<PDJUser, AvatarItem>()
    private var roomState: PDJRoomState? = null
    private val sceneAvatarMap = ConcurrentHashMap<PDJUser, AvatarSprite>()
    private var currentDjId = -1
    private val matrix = Matrix()
    private val textPaint = Paint()
    private var needsRefresh = false

    /**
     * Determine if the animation thread is paused .
     */
    @Volatile
    var isPaused: Boolean = false
        private set

    /*
     *  Status
     */
    var status = Status.NOT_STARTED
        private set


    init {
        /*
         *  Init stuff
         */
        plugDJ = pdj
        avatarManager = plugDJ.getAvatarLoader()
        avatarRegistry = plugDJ.getAvatarModule()


        /**
         * If scene was empty we assume that we didn't have recycled scene
         * Send message about this.
         */
        if (scene.getAllSprites().isEmpty()) {
            PlugDJ.logDebug("SCENE WAS EMPTY!")
        }

        /*
         * Fill out hash map.
         */
        for (sprite in scene.getAllSprites()) {
            // A reused scene keeps its sprites; indexing them by user lets later updates find
            // them.
            sceneAvatarMap.put(sprite.user, sprite)
        }

        textPaint.color = Color.WHITE
        textPaint.textSize = 25f
    }

    fun getScene(): AvatarScene {
        return scene
    }

    fun getRoomState(): PDJRoomState? {
        return roomState
    }

    fun setRoomState(roomState: PDJRoomState?) {
        this.roomState = roomState
        // roomState is assigned first so the own avatar takes its walking state from the new
        // room's votes.
        refreshOwnAvatar(true)

        /**
         * Room was changed so we need to update the scene background.
         */
        if (roomState != null) {
            var avatarFile: AvatarFile? = avatarRegistry.getBackground(roomState.meta.slug)
            if (avatarFile == null) {
                // Falls back to the "default" background; if that is missing too, the !! below
                // throws.
                avatarFile = avatarRegistry.getBackground("default")
            }
            setBackgroundFile(avatarFile!!)
        }
    }

    /*
     *  Avatar files methods
     */
    private fun setBackgroundFile(sy: AvatarFile) {
        scene.setBackground(avatarRegistry.loadBitmap(sy))
    }

    /*
     *  Drawing loop
     */
    private fun drawFrame(canvas: Canvas) {
        if (!initialized) {
            // The scene matrix is applied only on the first frame drawn with a valid canvas;
            // initialized is never reset.
            scene.applyMatrix(canvas)
            initialized = true
        }
        scene.drawScene(canvas)
    }

    override fun run() {
        status = Status.RUNNING
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE)
        try {
            while (true) {
                // The loop leaves when stopRenderer clears running or interrupts; an interrupt
                // during lock.wait or sleep throws instead and lands in the catch below.
                if (Thread.interrupted() || !running) {
                    break
                }
                // Pausing is checked under lock because resume sets isPaused and calls notifyAll
                // under the same lock, so the wake-up cannot fall between this check and
                // lock.wait.
                synchronized(lock) {
                    /*
                     * First we check if renderer is not paused
                     */
                    if (isPaused) {
                        status = Status.PAUSED
                        /*
                         *  If paused we can safely assume we only run the tasks.
                         */
                        runPendingTasks()

                        lock.wait()

                        status = Status.RUNNING
                    }
                }
                if (isInterrupted) {
                    PlugDJ.logDebug("SceneThreadRenderer: KILLED!")
                    break
                }
                // If pause was called again right after waking, continue goes back to the top,
                // which runs the queued tasks and waits again without drawing a frame.
                if (isPaused) {
                    PlugDJ.logDebug("SceneThreadRenderer: PAUSED!")
                    continue
                }

                //Methods used when rendering
                val canvas = textureView.lockCanvas(null)
                if (canvas != null) { //If surface is valid
                    try {
                        drawFrame(canvas)
                    } finally {
                        // Posting in finally releases the canvas even if drawing throws, so the
                        // next lockCanvas call is not blocked.
                        textureView.unlockCanvasAndPost(canvas)
                    }
                }

                //When everything was rendered to canvas
                //Tasks are scheduled to run.
                runPendingTasks()

                //Wait for next frame ~ 11fps
                sleep(90)
            }
        } catch (e: InterruptedException) {
            PlugDJ.logDebug("Stopped renderer!")
        }

        status = Status.STOPPED
    }

    /*
     *  Pausing
     */


    fun pause() {
        isPaused = true
    }

    fun resumeRenderer() {
        synchronized(lock) {
            isPaused = false
            lock.notifyAll()
        }
    }

    /*
     * Kill
     */

    fun stopRenderer() {
        PlugDJ.logDebug("SceneRendererThread:stopRenderer()")
        running = false
        interrupt()

        taskQueue.clear()
        userAvatarMap.clear()
        sceneAvatarMap.clear()
        // join waits for run to return, so this must not be called from the renderer thread itself
        // or it never returns.
        join()
    }

    fun releaseSprites() {
        PlugDJ.logDebug("Releasing...")
        val runnable = Runnable {
            // This part will be run when sceneThread is paused
            /**
             * We can use getScene() to get the scene
             * because if was paused its not null.
             * We don't want to null the reference!.
             */
            PlugDJ.logDebug("Release memory!!")
            PlugDJ.logDebug("SIZE: " + sceneAvatarMap.size)
            getScene().clearSprites()
            System.gc()
            // Marks that the scene was emptied; loadAllAvatars clears it again.
            needsRefresh = true
        }

        // We want to run on exactly one Thread.
        synchronized(lock) {
            when(isPaused && status == Status.PAUSED || status == Status.STOPPED){
                true -> {
                    runnable.run()
                }
                else -> {
                    taskQueue.add(runnable)
                }
            }
        }
    }

    private fun runPendingTasks() {
        // Tasks get about 25 ms per frame; the check comes after each task, so one slow task can
        // overrun it. Tasks left over stay queued, in order, for the next frame.
        val startTime = System.currentTimeMillis()
        if (!taskQueue.isEmpty()) {
            PlugDJ.logDebug("Tasks to run: ${taskQueue.size}")
        }
        // The queue is FIFO, so a task queued before another always runs first. removeUserById and
        // updateCurrentDj rely on this to free a slot before addRandomUserToScene fills it.
        while (!taskQueue.isEmpty()) {
            taskQueue.poll().run()
            if (System.currentTimeMillis() - startTime > 25) {
                break
            }
        }
    }

    private fun removeSprite(sprite: AvatarSprite) {
        checkRendererThread()
        sceneAvatarMap.remove(sprite.user)
        scene.prepareSprites(sprite)
    }

    private fun addSprite(sprite: AvatarSprite) {
        checkRendererThread()
        sceneAvatarMap.put(sprite.user, sprite)
        scene.placeSprite(sprite)
    }

    private fun checkRendererThread() {
        // Methods that change scene slots or sceneAvatarMap are meant to run only inside queued
        // tasks; any other thread gets an IllegalAccessException.
        if (Thread.currentThread() != this) {
            throw IllegalAccessException("This method can be only accessed by renderer Thread!")
        }
    }

    private fun addUserAvatar(user: PDJUser, sheet: AvatarFrames?, avatar: AvatarItem, walking: Boolean) {
        /*
          Must be called from the task queue.
         */
        checkRendererThread()
        // The avatar is recorded even when the scene has no free slot, so the user stays a
        // candidate for addRandomUserToScene.
        userAvatarMap[user] = avatar
        if (scene.hasEmptySlot()) {
            // If somebody has empty slot in scene
            val sprite = AvatarSprite(user, sheet, avatar, scene.getBitmapPaint(), walking)
            addSprite(sprite)
            // The sprite is placed before its frames exist; loadAvatar may call back on another
            // thread, so the result is queued back to the renderer. On failure the sprite is taken
            // out with removeSprite.
            if (sheet == null) {
                avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        // The callback payload is a Pair of frames and error; first is read only
                        // when the error is null.
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val frames = response.first
                        val error = response.second
                        if (error == null) {
                            taskQueue.add(Runnable { sprite.sheet = frames })
                        } else {
                            taskQueue.add(Runnable { removeSprite(sprite) })
                        }
                    }
                })
            }
        }
    }

    /**
     * Updates the walking state of the user's avatar from the vote.
     *
     * @param user - user that has voted.
     */
    fun onUserAdded(user: PDJRoomUser, vote: Int) {
        if (user.id == plugDJ.getMe().id) {
            // ownAvatar is updated on the calling thread; crowd sprites are changed through a
            // queued task, and only for users already in the scene.
            ownAvatar?.walking = vote == 1
        }
        /*
         *
         *  SCHEDULE TASK TO BE RUN
         *
         */
        sceneAvatarMap[user]?.let {
            taskQueue.add(Runnable {
                it.walking = vote == 1
            })
        }
    }

    fun clearVotes() {
        taskQueue.add(Runnable {
            // Everyone is reset to standing, then the DJ spot is refreshed.
            ownAvatar?.walking = false
            for (sprite in sceneAvatarMap.values) {
                sprite.walking = false
            }
        })
        updateCurrentDj()
    }

    private fun addRandomUserToScene() {
        PlugDJ.logDebug("addRandomUserToScene")

        /*
         * Collect all avatars that aren't in scene yet and aren't current dj.
         */
        val set = LinkedHashMap<PDJUser, AvatarItem>()

        // Candidates exclude users already in the scene, yourself and the current DJ. The first
        // entry in the map's iteration order is picked; the LinkedHashMap keeps that order.
        for ((key, value) in userAvatarMap) {
            if (sceneAvatarMap[key] == null
                    && key.id != plugDJ.getMe().id
                    && key.id != currentDjId) {
                set[key] = value
            }
        }

        /*
         * Now if there is someone to pick from
         */
        val it = set.entries.iterator()
        if (it.hasNext()) {
            val firstEntry = it.next()
            val sheet = avatarManager.getSprite(firstEntry.value)

            /*
             * Schedule task
             */
            taskQueue.add(Runnable {
                // The vote is read when the task runs, so roomState must be non-null then. A
                // missing vote becomes -1 and counts as not walking; only a vote of 1 walks.
                addUserAvatar(firstEntry.key, sheet, firstEntry.value, (getRoomState()!!.votes[firstEntry.key.id] ?: -1) == 1)
            })
        }
    }

    fun removeUserById(id: Int) {
        /*
         *  Find the user in the avatar list and remove him.
         */
        val user = userAvatarMap.keys.firstOrNull { it.id == id }

        if (user != null) {
            // The user leaves userAvatarMap at once, so the addRandomUserToScene call below cannot
            // pick them again.
            userAvatarMap.remove(user)
            /*
             * Make task to remove him from scene.
             */
            taskQueue.add(Runnable {
                val sprite = sceneAvatarMap[user]
                sceneAvatarMap.remove(user)
                if (sprite != null) {
                    removeSprite(sprite)
                }

            })
            // This add is queued after the removal task above, so the freed slot exists when
            // addUserAvatar runs.
            addRandomUserToScene()
        }
    }

    fun setAvatar(user: PDJUser) {
        // Both avatarID and the lookup result are asserted non-null; a user with no known avatar
        // makes this throw.
        val avatar = avatarManager.getAvatar(user.avatarID!!, AvatarType.NORMAL)!!

        // Same avatar as recorded: nothing is reloaded.
        if (userAvatarMap[user] == avatar) {
            // We are fine, and the same
            return
        }

        val sheet = avatarManager.getSprite(avatar)

        // We update the avatar here.
        userAvatarMap[user] = avatar

        /*
         *  If its you, your own avatar is updated.
         */
        if (user.id == plugDJ.getMe().id) {
            var isWalking = false
            if (roomState != null) {
                isWalking = (roomState!!.votes[user.id] ?: -1) == 1
            }
            if (sheet != null) {
                val walking = isWalking
                taskQueue.add(Runnable {
                    ownAvatar = AvatarSprite(user, sheet, avatar, getScene().getBitmapPaint(), walking)
                    getScene().setHovered(ownAvatar)
                })
            } else {
                val walking = isWalking
                avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val frames = response.first
                        val error = response.second
                        if (error == null) {
                            taskQueue.add(Runnable {
                                ownAvatar = AvatarSprite(user, frames, avatar, getScene().getBitmapPaint(), walking)
                                getScene().setHovered(ownAvatar)

                            })
                        } else {
                            taskQueue.add(Runnable {
                                ownAvatar = null
                                getScene().setHovered(null)
                            })
                        }
                    }
                })
            }
        } else if (currentDjId == user.id) {
            // if its a DJ
            val dj = avatarManager.getAvatar(user.avatarID!!, AvatarType.DJ)!!
            val sheet1 = avatarManager.getSprite(dj)
            if (sheet1 != null) {
                taskQueue.add(Runnable { getScene().setSelected(AvatarSprite(user, sheet1, dj, getScene().getBitmapPaint(), true)) })
            } else {
                avatarManager.loadAvatar(dj, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val frames1 = response.first
                        val error = response.second
                        if (error == null) {
                            taskQueue.add(Runnable { getScene().setSelected(AvatarSprite(user, frames1, dj, getScene().getBitmapPaint(), true)) })
                        } else {
                            taskQueue.add(Runnable { getScene().setSelected(null) })
                        }
                    }
                })
            }
        } else {
            //Avatar of other user in scene has changed!
            val sprite = sceneAvatarMap[user]
            if (sprite != null) {
                //Set the new avatar and clear the sheet so it gets reloaded
                sprite.avatar = avatar

                // The old frames are dropped so the sprite is not drawn with the previous avatar's
                // sheet until the new one is set.
                sprite.sheet = null
                taskQueue.add(Runnable {
                    /*
                     * Avatar is not loaded.
                     *We schedule task
                     */
                    if (sheet == null) {
                        avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                            override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                                val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                                val error = response.second
                                val sheet = response.first
                                if (error == null) {
                                    taskQueue.add(Runnable { sprite.sheet = sheet })
                                } else {
                                    taskQueue.add(Runnable { removeSprite(sprite) })
                                }
                            }
                        })
                    } else {
                        sprite.sheet = sheet
                    }
                })
            }
        }
    }

    fun updateCurrentDj() {

        // If you were the old dj, your own avatar is put back.
        if (currentDjId == plugDJ.getMe().id) {
            refreshOwnAvatar(true)
        }

        // roomState must be set before this runs; clearVotes calls it too.
        val state = roomState!!
        currentDjId = state.booth.currentDJ //update current dj
        // A currentDJ of 0 means the booth is empty. Before the first call, currentDjId is -1.
        if (currentDjId != 0) {
            //Grab user from userList
            val djUser = state.getUser(currentDjId)

            if (djUser != null) {
                // The new DJ leaves the crowd first; this removal is queued before
                // addRandomUserToScene so the freed slot can be refilled.
                taskQueue.add(Runnable {
                    val sprite = sceneAvatarMap[djUser]
                    if (sprite != null) {
                        removeSprite(sprite)
                    }
                })

                /*
                 * Select new dj.
                 */
                if (currentDjId == plugDJ.getMe().id) {
                    // If you became DJ, the hovered spot is cleared, since you now appear in the
                    // selected spot.
                    refreshOwnAvatar(false)
                } else {
                    // currentDjId is already updated, so the new DJ is excluded from the pick.
                    addRandomUserToScene()
                }


                val dj = avatarManager.getAvatar(djUser.avatarID!!, AvatarType.DJ)!!
                val sheet = avatarManager.getSprite(dj)
                if (sheet != null) {
                    taskQueue.add(Runnable { getScene().setSelected(AvatarSprite(djUser, sheet, dj, getScene().getBitmapPaint(), true)) })
                } else { // We have to load avatar on our own!
                    avatarManager.loadAvatar(dj, object : Callback<Pair<AvatarFrames?, Exception?>> {
                        override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                            val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                            val error = response.second
                            if (error == null) {
                                taskQueue.add(Runnable { getScene().setSelected(AvatarSprite(djUser, response.first, dj, getScene().getBitmapPaint(), true)) })
                            } else { // loading failed, clear the dj spot
                                taskQueue.add(Runnable { getScene().setSelected(null) })
                            }
                        }
                    })
                }
            } else { // is this possible at all that user won't be in room user list?.
                taskQueue.add(Runnable { getScene().setSelected(null) })
            }
        } else {
            //If nobody is on dj then clear the dj spot.
            taskQueue.add(Runnable { getScene().setSelected(null) })
            /*
             * Add  a random user to the scene.
             */
            addRandomUserToScene()
        }
    }

    /**
     * Creates own avatar based on its id and current votes,
     * or clears the hovered spot when false is passed.
     */
    private fun refreshOwnAvatar(isWalking: Boolean) {
        if (!isWalking) {
            taskQueue.add(Runnable { getScene().setHovered(null) })
        } else {
            val me = plugDJ.getMe()
            val avatar = avatarManager.getAvatar(me.avatarID!!, AvatarType.NORMAL)!!
            val sheet = avatarManager.getSprite(avatar)
            var walking = false
            if (roomState != null) {
                walking = (roomState!!.votes[me.id] ?: -1) == 1
            }
            if (sheet != null) {
                val finalIsWalking = walking

                taskQueue.add(Runnable {
                    ownAvatar = AvatarSprite(me, sheet, avatar, getScene().getBitmapPaint(), finalIsWalking)
                    getScene().setHovered(ownAvatar)
                })
            } else {
                val finalIsWalking = walking
                avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val error = response.second
                        if (error == null) {
                            taskQueue.add(Runnable {
                                ownAvatar = AvatarSprite(me, response.first, avatar, getScene().getBitmapPaint(), finalIsWalking)
                                getScene().setHovered(ownAvatar)
                            })

                        } else {
                            taskQueue.add(Runnable {
                                ownAvatar = null
                                getScene().setHovered(null)
                            })
                        }
                    }
                })
            }
        }
    }

    /**
     * Registers the avatar of a user who entered the room, unless it's you.
     *
     * @param user - user that has entered the room.
     */
    fun onUserJoined(user: PDJRoomUser) {
        // You are skipped here because your avatar lives in the hovered spot, not in a crowd slot.
        if (user.id != plugDJ.getMe().id) {
            // The vote is read now, when the user joins; roomState must be non-null.
            val walking = (roomState!!.votes[user.id] ?: -1) == 1
            val avatar = avatarManager.getAvatar(user.avatarID!!, AvatarType.NORMAL)!!
            val sheet = avatarManager.getSprite(avatar)
            taskQueue.add(Runnable {
                addUserAvatar(user, sheet, avatar, walking)
            })
        }
    }

    fun onRoomReset() {
        PlugDJ.logDebug("onRoomReset")
        taskQueue.add(Runnable {
            // Iterates a copy of the sprites, then clears the map in one step.
            val sprites = HashMap(sceneAvatarMap).values

            for (sprite in sprites) {
                PlugDJ.logDebug("Removing avatars from scene!")
                getScene().prepareSprites(sprite)
            }
            sceneAvatarMap.clear()
        })
    }

    fun loadAllAvatars() {

        /*
         * Load Sprites.
         */
        val it = scene.getAllSprites().iterator()
        while (it.hasNext()) {
            val sprite = it.next()
            // Skips sprites whose frames are already loaded.
            if (sprite.sheet != null) {
                continue
            }

            val avatar = sprite.avatar
            val frames = avatarManager.getSprite(avatar)
            taskQueue.add(Runnable {
                if (frames == null) { //Avatar is not loaded.
                    /*We schedule task*/
                    PlugDJ.logDebug("loading...")
                    avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                        override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                            val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                            val error = response.second
                            if (error == null) {
                                taskQueue.add(Runnable {
                                    PlugDJ.logDebug("Loaded frames!")
                                    sprite.sheet = response.first
                                })
                            } else {
                                taskQueue.add(Runnable {
                                    PlugDJ.logDebug("Removed avatar!")
                                    removeSprite(sprite)
                                })
                            }
                        }
                    })

                } else {
                    sprite.sheet = frames
                }

            })
        }


        val selected = scene.getSelected()
        if (selected != null) {
            val avatar = selected.avatar
            val frames = avatarManager.getSprite(avatar)

            if (frames == null) {
                avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val error = response.second
                        val frames = response.first
                        if (error == null) {
                            // On error the selected sprite keeps no sheet; nothing is queued.
                            taskQueue.add(Runnable { selected.sheet = frames })
                        }
                    }
                })
            } else {
                taskQueue.add(Runnable { selected.sheet = frames })
            }
        }

        val hovered = scene.getHovered()
        if (hovered != null) {
            val avatar = hovered.avatar
            val frames = avatarManager.getSprite(avatar)
            if (frames == null) {
                avatarManager.loadAvatar(avatar, object : Callback<Pair<AvatarFrames?, Exception?>> {
                    override fun call(objects: Pair<AvatarFrames?, Exception?>) {
                        val response: Pair<AvatarFrames, Exception?> = objects as Pair<AvatarFrames, Exception?>
                        val error = response.second
                        if (error == null) {
                            taskQueue.add(Runnable { hovered.sheet = response.first })
                        }
                    }
                })
            } else {
                taskQueue.add(Runnable { hovered.sheet = frames })
            }
        }
        // Reset once every sprite has been checked and scheduled for loading.
        needsRefresh = false
    }

    /*
     * Enum with renderer status
     */
    enum class Status {
        /**
         * NOT_STARTED lasts until run begins; STOPPED is set after the loop exits for any reason.
         */
        RUNNING,
        PAUSED,
        STOPPED,
        NOT_STARTED
    }

}
