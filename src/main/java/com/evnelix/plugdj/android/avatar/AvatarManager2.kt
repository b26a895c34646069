/*
 * Keeps a registry of avatar sprite sheets and loads them on demand for display. initialize() must
 * run first: it reads the asset URIs, keeps the normal ('b') and DJ ('dj') sheets, registers one
 * AvatarItem per sheet and starts two timers. loadAvatar() then runs on the executor: it returns a
 * cached sprite, or decodes the stored sheet, or downloads it first. Decoding reuses pooled
 * bitmaps and cuts the sheet into frames, and the resulting AvatarFrames are cached weakly. Views
 * added with addView are invalidated every 100 ms, while loadInventory and setAvatar go through
 * the backend API.
 */
package com.evnelix.plugdj.android.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.avatar.widget.AvatarView
import com.evnelix.plugdj.api.backend.BackendApi
import com.evnelix.plugdj.api.backend.endpoint.InventoryApi
import com.evnelix.plugdj.api.backend.model.AvatarInfoArrayModel
import com.evnelix.plugdj.api.backend.model.StringArrayModel
import com.evnelix.plugdj.backend.endpoint.UserEndpoint
import com.evnelix.plugdj.manager.AssetManager2
import com.evnelix.plugdj.manager.ManagerInitializer
import com.evnelix.plugdj.utils.Callback
import xyz.pelvitro.dhttp.helper.ErrorCallback
import xyz.pelvitro.dhttp.helper.SuccessCallback
import java.io.BufferedOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class AvatarManager2(dj: PlugDJ) : ManagerInitializer(dj) {

    companion object {
        /**
         * A null config or any config not listed here counts as 1 byte per pixel. For example, a
         * 100x50 ARGB_8888 image needs 100*50*4 = 20000 bytes.
         */
        private fun getBytesPerPixel(config: Bitmap.Config?): Int {
            return when (config) {
                Bitmap.Config.ALPHA_8 -> 1
                Bitmap.Config.RGB_565 -> 2
                Bitmap.Config.ARGB_4444 -> 2
                Bitmap.Config.ARGB_8888 -> 4
                else -> 1
            }
        }
    }

    /**
     * Maps each raw name (for example "foob") to its URI. Reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avatarUriMap: Map<String, URI>
    /**
     * Stays 0 until initialize runs, so a sprite created earlier would get a size of 0x0.
     */
    private var displayDensity: Float = 0f

    override fun initialize(service: ExecutorService) {

        //Filter the avatars out of the asset uris known to the assets manager
        avatarUriMap = plugDJ

                //Get all assets uris
                .queueManager.assetUris

                //Filter out all the files that dont fall under /avatars/ path
                .filter { it.key.startsWith("images/avatars/") }
                //Filter to file names
                .mapKeys {
                    // For example, "images/avatars/foob.png" splits into ["", "foob.png"] and then
                    // becomes "foob". Only the text before the first dot is kept, and if two keys
                    // collide the later one wins.
                    it.key.split(avatarPathPattern)[1].split(dotPattern)[0]
                }
                       //Keep only the normal ('b') and DJ ('dj') avatar sheets
                       .filter { it.key.endsWith("dj") || it.key.endsWith("b") }

        //Previously stored extensions per avatar; empty, so every avatar is marked for download
        val buffered = mapOf<String, String>()

        //File extension of each avatar
        val bufferedToDownload = mutableMapOf<String, String>()

        PlugDJ.logDebug("Found ${avatarUriMap.size} avatars to load.")

        for ((key, uri) in avatarUriMap) {
            // Takes the text after the first dot in the part after "images/avatars/", so
            // ".../images/avatars/foob.png" gives "png". A URI string without that path throws
            // IndexOutOfBoundsException.
            bufferedToDownload[key] = uri.toASCIIString().split(avatarPathPattern)[1].split(dotPattern)[1]
        }

        //Avatars that need downloading
        val toDownload = mutableMapOf<String, URI>()

        // Throws ClassCastException if plugDJ is not a PlugDJInstance.
        val pdj = plugDJ as PlugDJInstance

        //Pre-determine density so the resources aren't queried for every sprite
        displayDensity =
                pdj.context.resources.displayMetrics.density


        // Context.getDir creates the private directory if it is missing, and Android stores it
        // under an "app_" prefix.
        val imagesDirectory = pdj.context.getDir("images", Context.MODE_PRIVATE)
        val avatarsDirectory = File(imagesDirectory, "avatars")

        if (!avatarsDirectory.exists()) {
            avatarsDirectory.mkdirs()
        }

        //Register all avatars
        for (buffPair in bufferedToDownload) {

            val match = buffered[buffPair.key]

            if (match == null || match != buffPair.value) {
                //Persist on map for download
                toDownload[buffPair.key] = avatarUriMap[buffPair.key]!!
            }

            //Strip off the 'b' and 'dj' from avatar names, in order to have
            // their respective mappings instead
            val strippedName =
                    if (buffPair.key.endsWith("b"))
                        // Keys ending in "b" are checked first, so "foob" and "foodj" both strip
                        // to "foo".
                        buffPair.key.substring(0, buffPair.key.length - "b".length)
                    else
                        buffPair.key.substring(0, buffPair.key.length - "dj".length)


            //Register for lookup by raw name
            avatars[buffPair.key] = AvatarItem(
                    strippedName,
                    buffPair.key,
                    File(avatarsDirectory, "${buffPair.key}.png"),
                    if (buffPair.key.endsWith("b"))
                        AvatarType.NORMAL
                    else
                        AvatarType.DJ
            )
        }

        PlugDJ.logDebug("Avatars Manager is ready!")

        //Redraw all registered avatar views every 100 ms
        PlugDJ.getScheduler()
                .scheduleWithFixedDelay(object : Runnable {
                    override fun run() {
                        // The scheduler thread posts to the main thread because View.invalidate
                        // must be called from the UI thread. Views stay in the list, and keep
                        // being invalidated, until removeView is called.
                        PlugDJ.runOnMainThread(object : Runnable {
                            override fun run() {
                                for (v in avatarViews) {
                                    v.invalidate()
                                }
                            }
                        })
                    }
                }, 0, 100, TimeUnit.MILLISECONDS)

        //Periodically log how many avatar sprites are still in memory
        PlugDJ.getScheduler().scheduleWithFixedDelay(object : Runnable {
            override fun run() {

                // Counts only references whose sprite has not been collected yet. Cleared entries
                // stay in the map until getSprite removes them.
                val count = avatarSprites.entries.count { it.value.get() != null }
                PlugDJ.logDebug("Number of loaded avatars in the memory: ${count}")
            }
        }, 0, 30, TimeUnit.SECONDS)
        // The state is set last, after both timers have been scheduled.
        state = State.INITIALIZED
    }

    override fun getDependencies(): Array<Class<out ManagerInitializer>> {
        return arrayOf(AssetManager2::class.java)
    }

    fun getAvatar(name: String, type: AvatarType): AvatarItem? {
        val rawName =
                when (type) {
                    AvatarType.NORMAL -> name + "b"
                    AvatarType.DJ -> name + "dj"
                }

        PlugDJ.logDebug("Getting avatar: $rawName")
        // Returns null for unknown names, or before initialize has filled the map. For example,
        // ("foo", DJ) looks up "foodj".
        return avatars[rawName]
    }

    private fun canReuse(
            bitmap: Bitmap,
            options: BitmapFactory.Options
    ): Boolean {
        // outWidth and outHeight come from the bounds-only decode in decodeSprites. A 2400x100
        // sheet checked against an ARGB_8888 candidate needs 960000 bytes.
        val area = options.outWidth * options.outHeight

        //Checks if the decoded image fits into the candidate's allocation
        val accomodates = (area * getBytesPerPixel(bitmap.config)) <= bitmap.allocationByteCount

        return accomodates
    }

    private fun findReusableBitmap(opts: BitmapFactory.Options): Bitmap? {
        if (reusableBitmaps.isEmpty())
            return null

        val iterator = reusableBitmaps.iterator()
        while (iterator.hasNext()) {

            val bmp = iterator.next().get()

            // A cleared reference is removed and the search stops there, so later entries are not
            // examined in this call and null is returned.
            if (bmp == null) {
                //Drop the cleared reference and stop searching
                iterator.remove()
                break
            }

            if (canReuse(bmp, opts)) {
                // The bitmap is removed from the pool so the same one is never handed to two
                // decodes.
                iterator.remove()
                return bmp
            }
        }

        return null
    }

    /**
     * Split bitmap into expected frames
     */
    private fun decodeSprites(file: File, type: AvatarType): Array<Bitmap> {
        val toReturn: Array<Bitmap>

        //Lock so that no thread can modify this set.
        synchronized(reusableBitmaps) {
            val options = BitmapFactory.Options()
            options.inScaled = false
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // canReuse needs these sizes.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)

            options.inJustDecodeBounds = false
            // Android only decodes into an inBitmap when the decode is mutable.
            options.inMutable = true

            val reusable = findReusableBitmap(options)
            if (reusable != null) {
                options.inBitmap = reusable
            }

            // A file that cannot be decoded gives null, so the dereference below throws, and
            // loadAvatar reports the error through its callback.
            val decoded = BitmapFactory.decodeFile(file.absolutePath, options)

            val frames = arrayListOf<Bitmap>()

            var totalUsed = 0

            //We count the frames as per the animation type
            val frameCount =
                    when (type) {
                        AvatarType.NORMAL -> 24
                        AvatarType.DJ -> 20
                    }

            // Integer division drops the remainder. A 2410 px sheet of a NORMAL avatar gives 24
            // frames of 100 px, and the last 10 px are unused.
            val frameWidth = decoded.width / frameCount

            for (i in 0 until frameCount) {
                val bitmap = Bitmap.createBitmap(decoded, totalUsed, 0, frameWidth, decoded.height)
                totalUsed += frameWidth
                frames.add(bitmap)
            }

            //Keep the decoded sheet for future reuse
            reusableBitmaps.add(WeakReference(decoded))


            toReturn = frames.toTypedArray()
        }

        return toReturn
    }

    /**
     * Avatars by their raw name (name plus the 'b' or 'dj' suffix)
     */
    private val avatars = ConcurrentHashMap<String, AvatarItem>()

    /**
     * Decoded sprite sheets kept for reuse through [BitmapFactory.Options.inBitmap]
     */
    private val reusableBitmaps = mutableSetOf<WeakReference<Bitmap>>()

    /**
     * Returns the cached sprite of the avatar, if it is still in memory.
     */
    fun getSprite(avatar: AvatarItem): AvatarFrames? {
        val reference = avatarSprites[avatar]
        val ret = reference?.get()

        // A cleared reference is removed. Null means the sprite was either never loaded or already
        // collected, and in both cases the caller uses loadAvatar.
        if (reference != null && ret == null) {
            avatarSprites.remove(avatar)
        }

        return ret
    }

    /**
     * The weak values keep an AvatarFrames only while someone else holds it strongly.
     */
    private val avatarSprites = ConcurrentHashMap<AvatarItem, WeakReference<AvatarFrames>>()

    /**
     * Holds views strongly until removeView is called.
     */
    private val avatarViews = Collections.synchronizedList(arrayListOf<AvatarView>())

    fun addView(avatarView: AvatarView) {
        avatarViews.add(avatarView)
    }

    fun removeView(avatarView: AvatarView) {
        avatarViews.remove(avatarView)
    }

    private fun createSprite(avatar: AvatarItem, frames: Array<Bitmap>): AvatarFrames {

        //Scale the frame size by the display density
        val width = (frames[0].width / 2.55) * displayDensity
        // For example, a 255 px frame at density 2 gives 255/2.55*2 = 200 px, and toInt truncates
        // any fraction.
        val height = (frames[0].height / 2.55) * displayDensity

        val decoded = AvatarFrames(avatar, frames, width.toInt(), height.toInt())

        // Replaces any previous entry for this avatar.
        avatarSprites[avatar] = WeakReference(decoded)

        return decoded
    }

    /**
     * Loads the avatar's sprite, downloading its sheet first if it is not stored yet.
     */
    fun loadAvatar(avatar: AvatarItem, callback: Callback<Pair<AvatarFrames?, Exception?>>) {

        // The callback runs on this executor thread, not on the main thread.
        PlugDJ.getExecutorService().execute {
            try {
                // Locking on the avatar stops two loads of the same avatar from downloading or
                // decoding at once. The second load then finds the cached sprite, as long as it is
                // still strongly held.
                synchronized(avatar) {
                    val existingFrames = getSprite(avatar)

                    if (existingFrames != null) {
                        callback.call(existingFrames to null)
                    } else if (avatar.hasFile()) {
                        val frames = decodeSprites(avatar.file, avatar.type)

                        val decoded = createSprite(avatar, frames)
                        // Delays the callback by 500 ms for a sheet that is already on disk, while
                        // the avatar's lock is still held.
                        Thread.sleep(500L)
                        callback.call(decoded to null)
                    } else {
                        //We have to download file

                        PlugDJ.logDebug("Downloading")
                        // Throws NullPointerException if the raw name has no URI, and the outer
                        // catch reports it.
                        val uri = avatarUriMap[avatar.rawName]!!
                        val connection = uri.toURL().openConnection()
                        val inputStream = connection.getInputStream()
                        val contentLength = connection.contentLength

                        inputStream.use {
                            try {
                                // The whole response is read into memory before it is written to
                                // the file.
                                BufferedOutputStream(avatar.file.outputStream()).use { buffStream ->
                                    buffStream.write(inputStream.readBytes())
                                    buffStream.flush()
                                }
                            } catch (t: Throwable) {
                                // Deletes the partly written file and rethrows, so the outer catch
                                // passes the error to the callback.
                                avatar.file.delete()
                                throw t
                            }
                        }


                        val frames = decodeSprites(avatar.file, avatar.type)

                        val decoded = createSprite(avatar, frames)

                        callback.call(decoded to null)
                        PlugDJ.logDebug("Downloaded")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any Exception from the lookup, the download or the decode reaches the callback
                // as (null, e), on the executor thread.
                callback.call(null to e)
            }
        }
    }

    /**
     * The escaped slashes match the literal text "images/avatars/". These property initializers
     * run at construction, before initialize uses the patterns.
     */
    private val avatarPathPattern = Pattern.compile("images\\/avatars\\/")
    private val dotPattern = Pattern.compile("\\.")

    /**
     * Filled by loadInventory. Each list is a synchronizedList, and readers lock the list while
     * they iterate over it.
     */
    val avatarInfos = ConcurrentHashMap<PDJAvatarCategory, MutableList<PDJAvatarInfo>>()

    val categories: List<PDJAvatarCategory>
        get() = ArrayList(avatarInfos.keys)

    fun getCategoryById(id: String): PDJAvatarCategory? =
            avatarInfos
                    .entries
                    .firstOrNull { (_, value) -> synchronized(value) { value.any { it.id == id } } }
                    ?.key


    fun getAvatarInfo(avatar: AvatarItem): PDJAvatarInfo? {
        for (list in avatarInfos.elements()) {
            synchronized(list) {
                for (info in list) {
                    // Compares against the stripped name, so "foob" and "foodj" both match an info
                    // whose id is "foo".
                    if (info.id == avatar.name) {
                        return info
                    }
                }
            }
        }
        return null
    }

    /**
     * The API proxy is created when the manager is constructed, not in initialize.
     */
    private val avatarApi = BackendApi.client.create(AvatarApi::class.java)

    fun loadInventory(callback: Callback<MutableMap<PDJAvatarCategory, MutableList<PDJAvatarInfo>>?>) {
        avatarApi.avatars
                .enqueue(
                        SuccessCallback<AvatarInfoArrayModel> { _, _, model ->
                            for (info in model.data) {
                                // Categories are matched by name. A new category is put into the
                                // map with an empty list before it is used. Each response appends
                                // its entries to what earlier responses added.
                                val category =
                                        avatarInfos.keys.firstOrNull { existing ->
                                            existing.name == info.category
                                        } ?: (PDJAvatarCategory(info.category)
                                                .apply {
                                                    avatarInfos[this] = Collections.synchronizedList(arrayListOf())
                                                })

                                // The entry exists here, because the category was either found
                                // among the keys or just inserted.
                                avatarInfos[category]!!.add(info)
                            }

                            // Posted once per response, after every entry is added. It receives
                            // the live map.
                            PlugDJ.runOnMainThread {
                                // Posted to the main thread once, after all entries have been
                                // added.
                                callback.call(
                                        avatarInfos
                                )
                            }
                        }
                        , ErrorCallback<Any> { e, _ ->
                            PlugDJ.logError("Unable to load avatars inventory!", e)
                            PlugDJ.runOnMainThread {
                                // On failure the callback receives null, also on the main thread.
                                callback.call(null)
                            }
                        }
                )
    }


    fun setAvatar(avatar: String) {
        avatarApi.getAvatar(avatar)
                .enqueue(
                        SuccessCallback<StringArrayModel>
                        { _, _, _ -> plugDJ.me.avatarID = avatar }
                        , ErrorCallback<Any> { err, call -> plugDJ.onError(err, call) }
                )
    }

    /**
     * One interface combines both endpoints, so a single client proxy serves both the inventory
     * listing and the avatar change.
     */
    private interface AvatarApi : InventoryApi, UserEndpoint
}
