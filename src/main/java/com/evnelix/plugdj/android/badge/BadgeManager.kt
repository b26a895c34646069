/*
 * Builds an id-to-Badge map either from a JSON cache or, when that is empty, by parsing the app
 * stylesheet's `.bdg` rules, downloading sprite sheets and cutting each badge into its own image
 * file. initialize fills the map, and the other members read it. loadBitmap decodes a badge image
 * on the scheduler and keeps a soft reference per badge name. fetchBadgeCategories groups known
 * badges by the backend's category list. equipBadge records the chosen badge and publishes a
 * MessageEvent on the main thread.
 */
package com.evnelix.plugdj.android.badge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.api.appevents.MessageEvent
import com.evnelix.plugdj.api.backend.BackendApi
import com.evnelix.plugdj.api.backend.endpoint.InventoryApi
import com.evnelix.plugdj.api.backend.model.BadgeArrayModel
import com.evnelix.plugdj.api.backend.model.StringArrayModel
import com.evnelix.plugdj.backend.endpoint.UserEndpoint
import com.evnelix.plugdj.manager.AssetManager2
import com.evnelix.plugdj.manager.ManagerInitializer
import com.evnelix.plugdj.utils.Callback
import xyz.pelvitro.dhttp.Response
import xyz.pelvitro.dhttp.RestCall
import xyz.pelvitro.dhttp.helper.ErrorCallback
import xyz.pelvitro.dhttp.helper.SuccessCallback
import xyz.pelvitro.dhttp.legacy.HTTPRequest
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.SoftReference
import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class BadgeManager(plugDJInstance: PlugDJ) : ManagerInitializer(plugDJInstance) {
  private val api = BackendApi.client.create(Api::class.java) as Api
  private val badgesDir = plugDJ.getFile("badges")
  private val cacheDir = File(badgesDir, "cache")
  private val badgesJson = File(cacheDir, "badges.json")

  /**
   * Cleared and rebuilt on each successful fetchBadgeCategories, then sorted by name.
   */
  val categories = ArrayList<BadgeCategory>()
  /**
   * Sprite sheets keyed by selector with ".bdg" and every dot removed, the same form as Badge.type
   * built from offset rules; only cacheThumbnails reads it.
   */
  private val bitmaps = Collections.synchronizedMap(HashMap<String, Bitmap>())
  private val badges = Collections.synchronizedMap(HashMap<String, Badge>())
  /**
   * Soft references let decoded thumbnails be reclaimed under memory pressure; loadBitmap decodes
   * again when a reference has been cleared.
   */
  private val badgeBitmapRefs = Collections.synchronizedMap(HashMap<String, SoftReference<Bitmap>>())

  override fun getDependencies(): Array<Class<out ManagerInitializer>> =
    arrayOf(AssetManager2::class.java)

  override fun initialize(executorService: ExecutorService) {
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }

    // A non-empty cache skips the stylesheet download and parse; a missing or empty cache triggers
    // a full rebuild.
    val cachedBadges = loadBadges()

    if (cachedBadges.isEmpty()) {
      loadBadgeStyles()
    } else {
      badges.putAll(cachedBadges)
      PlugDJ.logDebug("Loaded ${badges.size} badges")
    }

    // Sprite sheets are only needed while thumbnails are cut, so they are dropped here.
    bitmaps.clear()
    setState(State.INITIALIZED)
  }

  private fun saveBadges(badges: Map<String, Badge>) {
    val json = PlugDJ.gson.toJson(badges)
    plugDJ.writeFile(badgesJson, json)
  }

  private fun loadBadges(): Map<String, Badge> {
    val json = plugDJ.readFile(badgesJson)
    if (json != null) {
      // The TypeToken carries the generic map type, which a plain class literal cannot express.
      return PlugDJ.gson.fromJson<HashMap<String, Badge>>(json, BadgeMapTypeToken().type)
    }
    return emptyMap()
  }

  // Crops every badge out of its sprite sheet and stores it as a 70x70 thumbnail
  private fun cacheThumbnails() {
    val pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1)

    badges.values.forEach { badge ->
      pool.execute {
        // sortOrder and count hold the x and y offsets parsed from background-position, so "-140px
        // -70px" gives a crop starting at (140, 70).
        val edited = Bitmap.createBitmap(bitmaps[badge.type]!!, badge.sortOrder, badge.count, 70, 70)
        val output = FileOutputStream(badge.file)
        edited.compress(Bitmap.CompressFormat.WEBP, 100, output)
        output.close()
      }
    }

    pool.shutdown()
    // Blocks until every crop task ends, so the caller continues only after the thumbnails are
    // written.
    pool.awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.MILLISECONDS)
  }

  fun getBadge(name: String) = badges[name]

  /**
   * The callback runs on the scheduler thread, not the main thread.
   */
  fun loadBitmap(badge: Badge, callback: Callback<Bitmap>) {
    PlugDJ.getScheduler().execute {
      // Locking on the badge makes a second concurrent load of the same object wait and then reuse
      // the first one's soft reference.
      synchronized(badge) {
        val ref = badgeBitmapRefs[badge.name]
        if (ref != null) {
          val bitmap = ref.get()
          if (bitmap != null) {
            callback.call(bitmap)
            return@execute
          }
        }

        val bitmap = BitmapFactory.decodeFile(badge.file.absolutePath)
        badgeBitmapRefs[badge.name] = SoftReference(bitmap)
        callback.call(bitmap)
      }
    }
  }

  private fun loadBadgeStyles() {
    val url = plugDJ.queueManager.getAssetUri("css/app.css").toString()
    // Keeps the text after "css/", e.g. ".../css/app.css" gives "app.css", which becomes the cache
    // file name.
    val fileName = url.split("css/")[1]
    // A copy cached under badgesDir is used first; otherwise the stylesheet is fetched with GET
    // and written there.
    val css: String? = readCachedFile(fileName) ?: HTTPRequest.create(url, HTTPRequest.Method.GET).execute().body.apply {
      plugDJ.writeFile(File(badgesDir, fileName), this)
    }

    // Putting a newline after each "}" puts every rule on its own line even in minified CSS.
    for (line in css!!.replace("}", "}\n").split("\n".toRegex())) {
      if (line.startsWith(".bdg")) {
        // Only non-gif background-image rules count as sprite sheets.
        if ((line.contains("background-image:url") || line.contains("background:url")) && !line.contains(".gif")) {
          // Rule pointing at a sprite sheet image
          val parts = line.replace("background:url", "background-image:url").split(Pattern.quote("{").toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
          parts[0] = parts[0].replace(".bdg", "")
          val urlParts = parts[1].split(Pattern.quote("background-image:url(").toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
          parts[1] = urlParts[1].replace(")", "").replace("'", "").replace("}", "")

          // Only image URLs containing "big" are kept as sheets.
          if (parts[1].contains("big")) {
            val split = parts[1].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val name = split[split.size - 1]
            val categoryFile = File(cacheDir, name)
            // A cached sheet file of nonzero length is reused; otherwise it is downloaded once
            // into cacheDir.
            val categoryBitmap = if (categoryFile.exists() && categoryFile.length() > 0) {
              BitmapFactory.decodeFile(categoryFile.absolutePath)
            } else {
              plugDJ.downloadFile(categoryFile, URL(parts[1]))
              BitmapFactory.decodeFile(categoryFile.absolutePath)
            }

            parts[0] = parts[0].replace(".", "")
            bitmaps[parts[0]] = categoryBitmap
          }
        } else if (line.startsWith(".bdg-")) {
          // Rule holding the sprite offsets of one or more badges
          val parts = line.replace(".bdg-", "").replace("}", "").replace("px", "").split(Pattern.quote("{").toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
          var category = ""
          if (parts[0].contains("-")) {
            // Takes the first letter of the second dash-separated segment, "s1.large" gives "s",
            // and applies it to every name in the selector list.
            category = parts[0].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
            category = category.substring(0, 1)
          }
          for (name in parts[0].split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // Only ".large" selectors become badges; for the example the type is "slarge", the id
            // "x-s1" and the file "x-s1.large.png".
            if (name.contains(".large")) {
              val type = "$category.large".replace(".", "")
              val pos = parts[1].replace("background-position:", "").split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
              val sortOrder = pos[0].replace("-", "").toInt()
              val count = pos[1].replace("-", "").toInt()
              val id = name.replace(".large", "")
              badges[id] = Badge(id, type, sortOrder, count, File(cacheDir, "$name.png"))
            }
          }
        }
      }
    }
    // Thumbnails are written before the JSON, so a later start that loads the cache finds their
    // files.
    cacheThumbnails()
    saveBadges(badges)
  }

  private fun readCachedFile(name: String): String? {
    val file = File(badgesDir, name)
    return plugDJ.readFile(file)
  }

  /**
   * Case-insensitive linear search that returns null when no category matches.
   */
  fun getCategory(category: String): BadgeCategory? {
    for (cat in categories) {
      if (cat.category.equals(category, true)) {
        return cat
      }
    }
    return null
  }

  fun equipBadge(badge: String) {
    // The local badge changes only after the backend call succeeds.
    api.getUserBadge(badge).enqueue(object : SuccessCallback<StringArrayModel> {
      override fun onSuccess(call: RestCall<Any>, response: Response<StringArrayModel>, body: StringArrayModel) {
        plugDJ.me.badge = badge

        PlugDJ.runOnMainThread {
          plugDJ.connectionManager.publish(MessageEvent(badge))
        }
      }
    }, object : ErrorCallback<Any> {
      override fun onError(e: Exception, call: RestCall<Any>) {
        plugDJ.onError(e, call)
      }
    })
  }

  /**
   * On success the callback receives the categories field itself; on error it receives null.
   */
  fun fetchBadgeCategories(callback: Callback<List<BadgeCategory>>) {
    api.getBadges().enqueue(object : SuccessCallback<BadgeArrayModel> {
      override fun onSuccess(call: RestCall<Any>, response: Response<BadgeArrayModel>, body: BadgeArrayModel) {
        val categories = body.data
        this@BadgeManager.categories.clear()
        for (badge in categories) {
          var category = getCategory(badge.category)
          if (category == null) {
            // A new category's display name comes from the "userAvatars" section, keyed by the
            // second dash segment of its id, e.g. "x-s" gives "s".
            val key = badge.category.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
            category = BadgeCategory(badge.category, plugDJ.getSection("userAvatars")[key] as String)
            this@BadgeManager.categories.add(category)
          }

          // Backend ids with no locally parsed badge are logged and left out of their category.
          val x = getBadge(badge.id)
          if (x == null) {
            PlugDJ.logDebug("${badge.id} is missing!")
            continue
          }
          category.badges.add(x)
        }

        this@BadgeManager.categories.sortWith(CategoryNameComparator)
        callback.call(this@BadgeManager.categories)
      }
    }, object : ErrorCallback<Any> {
      override fun onError(e: Exception, call: RestCall<Any>) {
        callback.call(null)
        plugDJ.onError(e, call)
      }
    })
  }

  /**
   * Merging both endpoint interfaces lets one created client serve getBadges and getUserBadge.
   */
  private interface Api : InventoryApi, UserEndpoint
}
