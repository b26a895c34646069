/*
 * Fetches community background images named in the queue manager's asset URIs into a local
 * backgrounds directory and registers each under its file name without the extension. Backgrounds
 * are decoded into bitmaps on request. getBackground finds nothing until initialize has run.
 * initialize marks the manager INITIALIZED even when some downloads fail, and the manager declares
 * AssetManager2 as its dependency.
 */
package com.evnelix.plugdj.android.avatar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.manager.AssetManager2
import com.evnelix.plugdj.manager.ManagerInitializer
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern

class AvatarManager(pdj: PlugDJ): ManagerInitializer(pdj)
{
    private val communityPattern = Pattern.compile("images\\/community\\/")

    private val backgrounds = ConcurrentHashMap<String, AvatarFile>()

    private val backgroundDir = pdj.getFile("backgrounds")

    override fun initialize(service: ExecutorService) {
        if(!backgroundDir.exists()) backgroundDir.mkdirs()

        // Each asset "images/community/<name>.<ext>" is kept as backgrounds/<name>.<ext> and
        // registered under <name>, e.g. a room slug or "default".
        for ((key, uri) in plugDJ.queueManager.assetUris) {
            // Keys without the community segment are not backgrounds and are skipped.
            if (!communityPattern.matcher(key).find()) continue
            val fileName = key.split(communityPattern)[1]
            val file = File(backgroundDir, fileName)
            try {
                // A file already on disk is reused without downloading it again.
                if (!file.exists()) plugDJ.downloadFile(file, uri.toURL())
                // If two files share a base name, such as x.png and x.jpg, the one processed last
                // replaces the earlier entry.
                backgrounds[fileName.substringBefore('.')] = AvatarFile(file)
            } catch (e: IOException) {
                PlugDJ.logError("Unable to load background $key", e)
            }
        }

        state = State.INITIALIZED
    }

    /**
     * Returns null for an unknown name or before initialize has registered anything.
     */
    fun getBackground(name: String) = backgrounds[name]

    fun loadBitmap(background: AvatarFile): Bitmap
    {
        return BitmapFactory.decodeFile(background.file.absolutePath)
    }

    override fun getDependencies(): Array<Class<out ManagerInitializer>> = arrayOf(AssetManager2::class.java)
}
