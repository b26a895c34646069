/*
 * Finds installed apps that carry extension metadata, keeps one info entry per package, and loads
 * chosen ones into the host through a per-extension class loader. Discovery runs through
 * scanInstalledExtensions, findExtensionInfo and package broadcasts, all ending in
 * loadExtensionInfo, which fills availableExtensions. loadExtension copies the extension's APKs
 * into private storage, builds an ExtensionClassLoader, creates the main class, and uses
 * reflection to fill its superclass's api, classLoader and extensionInfo fields. enableExtension
 * and disableExtension flip the superclass's isEnabled flag around the lifecycle callbacks, and
 * unloadExtension clears the injected fields and drops registrations. The whitelist is read from a
 * private text file when the manager is built and rewritten on every change, while the blacklist
 * lives only in memory.
 */
package com.evnelix.plugdj.android.extension

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.android.extension.api.impl.ExtensionBoundApi
import com.evnelix.plugdj.android.extension.api.impl.ExtensionInfo
import com.evnelix.plugdj.android.extension.api.impl.ExtensionPlugApi
import com.evnelix.plugdj.android.extension.event.ExtensionAppEvents
import com.evnelix.plugdj.api.PDJExtension
import com.evnelix.plugdj.api.PDJExtensionInfo
import com.evnelix.plugdj.manager.AbstractPlugDJManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections

class ExtensionManager(plugDJInstance: PlugDJ) : AbstractPlugDJManager(plugDJInstance){
    /**
     * Listens only between registerPackageReceiver and unregisterPackageReceiver.
     */
    private val receiver = PackageReceiver(this)

    /**
     * Class name to class; registerClass keeps the first entry for a name, and unloadExtension
     * removes the names its loader reports.
     */
    private val loadedClasses = HashMap<String, Class<*>>()
    /**
     * Keyed by extension display name, not package, so two extensions with the same name overwrite
     * each other's loader entry.
     */
    val extensionLoaders = HashMap<String, ExtensionClassLoader>()
    /**
     * Loaders of extensions that unloadExtension has detached are appended here.
     */
    private val unloadedLoaders = mutableListOf<ExtensionClassLoader>()

    /**
     * Instances created by loadExtension, removed by unloadExtension or clear.
     */
    private val loadedExtensions : ArrayList<PDJExtension> = arrayListOf()
    /**
     * Discovered metadata; loadExtensionInfo removes any previous entry for a package before
     * adding, keeping one entry per package.
     */
    private val availableExtensions: ArrayList<PDJExtensionInfo> = arrayListOf()

    /**
     * The shared API; each extension receives it wrapped in ExtensionBoundApi. The cast throws
     * ClassCastException unless plugDJ is a PlugDJInstance.
     */
    val api : ExtensionPlugApi = ExtensionPlugApi(plugDJ as PlugDJInstance, this)

    private val contextProvider = lazy { ((plugDJ) as PlugDJInstance).getContext().applicationContext}

    private val settingsProvider = lazy {  context.getSharedPreferences("ext", Context.MODE_PRIVATE)}

    private val whitelist = HashSet<String>()
    private val blacklist = HashSet<String>()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below contextProvider and
     * whitelist, which loadWhitelist reads; placed above them it would meet uninitialized fields.
     */
    init {
        loadWhitelist()
    }

    private val context: Context
        get() = contextProvider.value

    /**
     * Replaces the whole set and is not persisted. It only affects later lookups, so entries
     * already in availableExtensions stay.
     */
    fun setBlacklist(packages: List<String>) {
        blacklist.clear()
        blacklist.addAll(packages)
    }

    private fun loadWhitelist() {
        // getDir creates the directory when it is absent.
        val extensionDataDir = context.getDir("extData", Context.MODE_PRIVATE)
        val whitelistFile = File(extensionDataDir, "whitelist.data")
        // A freshly created file is empty, so the whitelist starts empty; entries are added to,
        // not replacing, what the set already holds.
        if (!whitelistFile.exists()) {
            whitelistFile.createNewFile()
        }
        whitelist.addAll(whitelistFile.readLines())
    }

    private fun saveWhitelist() {
        val extensionDataDir = context.getDir("extData", Context.MODE_PRIVATE)
        val whitelistFile = File(extensionDataDir, "whitelist.data")
        // Opening the writer truncates the file, so each save rewrites every entry.
        val writer = whitelistFile.bufferedWriter()
        //One package per line, as read back by loadWhitelist
        whitelist.forEach {
                ext -> writer.write(ext)
                writer.newLine()
        }
        writer.flush()
        writer.close()
    }

    /**
     * A later class with the same name is ignored until unregisterClass drops the first one.
     */
    fun registerClass(name: String, clazz: Class<*>) {
        if (name !in loadedClasses) {
            loadedClasses[name] = clazz
        }
    }

    fun unregisterClass(name: String) {
        loadedClasses.remove(name)
    }

    fun getRegisteredClass(name: String) = loadedClasses[name]

    /**
     * A file counts as changed only when the copy is missing or its size differs; a 10240-byte
     * source over a 10240-byte copy is skipped even if the bytes differ. Only top-level regular
     * files are handled.
     */
    private fun copyChangedFiles(sourceDir: File, destDir: File): Boolean {
        var anyFileCopied = false
        sourceDir.listFiles().filter {it.isFile}.forEach {
            PlugDJ.logDebug("Checking file: $it")

            val outFile = File(destDir, it.name)

            if (outFile.exists() && it.length() != outFile.length() || !outFile.exists()) {
                PlugDJ.logDebug("Copying...")

                outFile.delete()
                FileInputStream(it).use { input -> FileOutputStream(outFile).use { output -> input.copyTo(output) } }

                anyFileCopied = true
            } else PlugDJ.logDebug("Skipped.")
        }

        return anyFileCopied
    }

    /**
     * Mirrors the source directory into extensions/<package>, then joins every .apk path there
     * with ':'. For a.apk and b.apk the builder holds "/…/a.apk:/…/b.apk:" and the trailing ':' is
     * removed, so at least one .apk must be present.
     */
    private fun createExtensionLoader(extInfo: PDJExtensionInfo, sourceDirectory: File, dexOutputDir: File, parent: ClassLoader): ExtensionClassLoader {
        val extensionFiles = StringBuilder()

        val extensionsDir = context.getDir("extensions", Context.MODE_PRIVATE)
        val extensionsCacheDir = context.getDir("extensions-cache", Context.MODE_PRIVATE)

        val outputDir = File(extensionsDir, extInfo.appPackage)
        val cacheDir = File(extensionsCacheDir, extInfo.appPackage)

        if (!cacheDir.exists()) cacheDir.mkdirs()
        if (!outputDir.exists()) outputDir.mkdirs()

        // After any copy, the cache directory handed to the loader is emptied so it holds nothing
        // derived from the previous files.
        if (copyChangedFiles(sourceDirectory, outputDir)) {
            PlugDJ.logDebug("Removing old cache copy: ${outputDir.absolutePath}")
            cacheDir.listFiles().forEach { f -> f.delete()}
        }

        outputDir.listFiles().filter {f -> f.extension == "apk"}.forEach {
            extensionFiles.append(it.absolutePath).append(':')
        }

        PlugDJ.logDebug("Files: $extensionFiles")
        extensionFiles.deleteCharAt(extensionFiles.length-1)
        return ExtensionClassLoader(this, cacheDir, extensionFiles.toString(), dexOutputDir.absolutePath.toString(), parent)
    }

    fun isBlacklisted(appPackage: String): Boolean {
        return blacklist.contains(appPackage)
    }

    fun isWhitelisted(extInfo: PDJExtensionInfo): Boolean {
        return whitelist.contains(extInfo.appPackage)
    }

    fun isWhitelisted(packageName: String): Boolean {
        return whitelist.contains(packageName)
    }

    @SuppressLint("ApplySharedPref")
    fun addToWhitelist(packageName: String) {
        whitelist.add(packageName)
        saveWhitelist()
        PlugDJ.logDebug("Added $packageName to whitelist")
    }

    @SuppressLint("ApplySharedPref")
    fun removeFromWhitelist(packageName: String) {
        whitelist.remove(packageName)
        saveWhitelist()
        PlugDJ.logDebug("Checking... $whitelist")
        PlugDJ.logDebug("Removed $packageName from whitelist")
    }

    /**
     * One catch wraps the whole scan, so an exception from any package stops the remaining
     * packages but never reaches the caller.
     */
    fun scanInstalledExtensions() {
        try {
            whitelist.forEach {
                PlugDJ.logDebug("Whitelisted extension: $it")
            }

            val packageManager = context.packageManager
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled, which
            // loadExtensionInfo checks.
            val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

            if (installedApps.isEmpty()) {
                PlugDJ.logDebug("App list in empty! WTF?!")
            }

            //Scan apps for plugins
            installedApps.forEach {
                //Skip apps installed under a system directory
                if (!it.sourceDir.contains("system"))
                    // Any app whose sourceDir contains the substring "system" is skipped. The
                    // returned info is dropped; the entry lands in availableExtensions.
                    loadExtensionInfo(it)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadExtensionInfo(info: ApplicationInfo): PDJExtensionInfo? {
        // Requires the package prefix, no blacklist entry, and the name key in the metadata. The
        // whitelist is not consulted, so non-whitelisted extensions are still listed.
        if (info.packageName.startsWith("dj.plug.plugin") && !isBlacklisted(info.packageName) &&
                info.metaData != null && info.metaData.containsKey("pdjExtensionName")) {
            //Get a package manager
            val packageManager = context.packageManager

            //Load metadata from the application
            val name = info.metaData.getString("pdjExtensionName")
            // Null when the key is missing; nothing here checks it before loadExtension uses it.
            val mainClass = info.metaData.getString("pdjExtensionMainClass")
            // The directory holding the installed APK, which createExtensionLoader mirrors in
            // full.
            val parentDir = File(info.sourceDir).parentFile

            PlugDJ.logInfo("Found extension: $name")


            // Rescanning swaps in a new object, so callers holding the old entry keep its old
            // values.
            val currentEntry = getAvailableExtensions().firstOrNull {ext -> ext.appPackage == info.packageName}

            PlugDJ.logDebug(currentEntry?.sourceDirectory.toString())
            PlugDJ.logDebug(parentDir.toString())

            if (currentEntry != null) {
                PlugDJ.logDebug("Removing ${info.packageName}")
                availableExtensions.remove(currentEntry)
            }

            //Add this info to the list of plugins
            val versionName = packageManager.getPackageInfo(info.packageName, PackageManager.GET_META_DATA).versionName

            // "a,b" gives ["a","b"] without trimming, so "a, b" gives " b"; a missing key gives
            // ["UNKNOWN"].
            val authors = info.metaData.getString("pdjExtensionAuthors", "UNKNOWN")
            val authorList = authors.split(",").toTypedArray()

            val description = info.metaData.getString("pdjExtensionDescription", null)
            val linkString = info.metaData.getString("pdjExtensionLink", null)

            // A malformed link becomes null instead of failing the whole entry.
            val link = if (linkString != null) try { URL(linkString) } catch (e: MalformedURLException) { null }
            else null

            val t = ExtensionInfo(name, parentDir, info.packageName, mainClass, description, versionName, authorList, link, info.loadIcon(packageManager))
            availableExtensions.add(t)
            return t
        }
        return null
    }
    /**
     * A cached entry is refreshed in place and returned as the same object. For an unknown
     * package, getApplicationInfo throws NameNotFoundException, which reaches the caller.
     */
    fun findExtensionInfo(packageName: String): PDJExtensionInfo? {

        if (isBlacklisted(packageName)) {
            PlugDJ.logDebug("Unable to find $packageName due to blacklist")
            return null
        }

        val cachedInfo = getAvailableExtensions().firstOrNull {it.appPackage == packageName}

        if (cachedInfo != null) {
            PlugDJ.logDebug("Updating current extension...")
            refreshExtensionInfo(cachedInfo as ExtensionInfo)
            return cachedInfo
        } else PlugDJ.logDebug("Searching for new extension...")

        val packageManager = context.packageManager
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA) ?: return null
        return loadExtensionInfo(info)
    }

    fun getAvailableExtensions() : MutableList<PDJExtensionInfo> {
        // Returns a snapshot: later changes are not seen, and mutators on the returned list throw
        // UnsupportedOperationException despite the MutableList type.
        return Collections.unmodifiableList(ArrayList(availableExtensions))
    }

    fun getLoadedExtensions(): MutableList<PDJExtension> {
        return Collections.unmodifiableList(ArrayList(loadedExtensions))
    }

    /**
     * Mutates the existing object so every holder sees the new source directory, for example after
     * an update moved the APK.
     */
    private fun refreshExtensionInfo(fd: ExtensionInfo) {
        val info = context.packageManager.getApplicationInfo(fd.appPackage, PackageManager.GET_META_DATA)
        if (info !== null) {
            fd.sourceDirectory = File(info.sourceDir).parentFile
            fd.name = info.metaData.getString("pdjExtensionName")
            fd.mainClass = info.metaData.getString("pdjExtensionMainClass")
        }
    }

    /**
     * Neither the whitelist nor an earlier load is checked. Calling it twice for one extension
     * creates a second loader and instance and overwrites the extensionLoaders entry.
     */
    fun loadExtension(extInfo: PDJExtensionInfo): PDJExtension? {
        val thisClassLoader = context.classLoader
        val dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE)

        // listFiles returns null when the stored directory no longer exists, so the paths are
        // reread from the package manager before copying.
        if (extInfo.sourceDirectory.listFiles() == null) {
            PlugDJ.logDebug("Extension source dir is null! Reloading...")
            refreshExtensionInfo(extInfo as ExtensionInfo)
        }

        val extensionLoader = createExtensionLoader(extInfo, extInfo.sourceDirectory, dexOutputDir, thisClassLoader)

        extensionLoaders[extInfo.name] = extensionLoader

        // Throws ClassNotFoundException when mainClass is not in the APKs.
        val clazz = extensionLoader.loadClass(extInfo.mainClass)

        //Get the hidden fields using reflection so the extension gets its api, classloader and info
        val apiField = clazz.superclass.getDeclaredField("api")
        // Fields are looked up only on the direct superclass, so the main class must extend the
        // base extension class directly.
        val extensionClassloaderField = clazz.superclass.getDeclaredField("classLoader")
        val extensionInfoField = clazz.superclass.getDeclaredField("extensionInfo")

        // Needs a public no-argument constructor. The fields are filled after construction, so the
        // constructor cannot use the api.
        val instance = clazz.newInstance() as PDJExtension

        //Set the api
        apiField.isAccessible = true
        // Each field is made accessible only for its set and locked again afterwards.
        apiField.set(instance, ExtensionBoundApi(instance, api))
        apiField.isAccessible = false

        //Set the classloader
        extensionClassloaderField.isAccessible = true
        // unloadExtension later casts this value to ExtensionClassLoader.
        extensionClassloaderField.set(instance, clazz.classLoader)
        extensionClassloaderField.isAccessible = false

        //Set the extension extInfo
        extensionInfoField.isAccessible = true
        extensionInfoField.set(instance, extInfo)
        extensionInfoField.isAccessible = false

        //Track the loaded extension
        loadedExtensions.add(instance)

        return instance
    }

    fun findExtensionByPackage(appPackage: String) : PDJExtension? {
        return getLoadedExtensions().firstOrNull {e -> e.extensionInfo.appPackage == appPackage }
    }

    fun findExtensionByName(name: String) = getLoadedExtensions().firstOrNull {e -> e.extensionInfo.name == name }

    fun enableExtension(ext: PDJExtension) {
        // The flag is set before onEnable, so an extension whose onEnable throws still counts as
        // enabled.
        if (ext.isEnabled) throw IllegalStateException("Extension cannot be enabled twice!")
        val extField = ext.javaClass.superclass.getDeclaredField("isEnabled")
        extField.isAccessible = true
        extField.set(ext, true)
        extField.isAccessible = false
        ext.onEnable()
    }

    fun disableExtension(ext: PDJExtension) {
        // Failures in stopExtension or onDisable are printed, and the flag below is cleared
        // regardless.
        try {
            api.stopExtension(ext)
            ext.onDisable()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val extField = ext.javaClass.superclass.getDeclaredField("isEnabled")
        extField.isAccessible = true
        extField.set(ext, false)
        extField.isAccessible = false
    }

    /**
     * Does not disable the extension or touch availableExtensions; the package receiver disables
     * first when needed.
     */
    fun unloadExtension(ext: PDJExtension) {
        PlugDJ.logDebug("Unloading extension...")

        val extApi = ext.javaClass.superclass.getDeclaredField("api")
        extApi.isAccessible = true
        extApi.set(ext, null)
        extApi.isAccessible = false

        val classLoader = ext.getClassLoader() as ExtensionClassLoader

        val extClassloader = ext.javaClass.superclass.getDeclaredField("classLoader")
        extClassloader.isAccessible = true
        extClassloader.set(ext, null)
        extClassloader.isAccessible = false

        loadedExtensions.remove(ext)

        // Drops every class name the extension's loader recorded, so registrations from this
        // extension do not outlive it.
        classLoader.loadedClassNames.forEach {name ->
            unregisterClass(name)
        }

        unloadedLoaders.add(classLoader)
        // getExtensionInfo still works because the extensionInfo field is never cleared.
        extensionLoaders.remove(ext.getExtensionInfo().name)
        PlugDJ.logDebug("Extension unloaded.")


    }

    class PackageReceiver(private val manager: ExtensionManager) : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                when (intent.action) {
                    Intent.ACTION_PACKAGE_ADDED -> {
                        // dataString looks like "package:com.example", so index 1 is the package
                        // name.
                        val pkg = intent.dataString!!.split(":")[1]
                        val isPlugin = pkg.startsWith("dj.plug.plugin")

                        PlugDJ.logDebug("Adding: ${intent.dataString} plugin? $isPlugin")
                        // isPlugin is only logged; for a non-extension package loadExtensionInfo
                        // returns null, yet the event below is still published.
                        manager.findExtensionInfo(pkg)
                        manager.plugDJ.getConnectionManager().publish(ExtensionAppEvents())
                    }

                    Intent.ACTION_PACKAGE_REMOVED -> {
                        val pkg = intent.dataString!!.split(":")[1]
                        if (pkg.startsWith("dj.plug.plugin")) {
                            // An update sends a removal with EXTRA_REPLACING true before the new
                            // add, so that case keeps the extension. A removal broadcast with no
                            // extras throws here.
                            val replace = if (intent.extras!!.containsKey(Intent.EXTRA_REPLACING)) intent.extras!!.getBoolean(Intent.EXTRA_REPLACING) else false
                            if (replace) PlugDJ.logDebug("Replacing: ${intent.dataString}") else {
                                PlugDJ.logDebug("Removing: ${intent.dataString}")
                                // The info entry is dropped whether or not the package was
                                // whitelisted.
                                val info = manager.availableExtensions.firstOrNull {e -> e.appPackage == pkg}
                                if (info != null) manager.availableExtensions.remove(info)
                                if (manager.isWhitelisted(pkg)) {
                                    val ext = manager.findExtensionByPackage(pkg)
                                    if (ext !== null) {
                                        manager.availableExtensions.remove(ext.getExtensionInfo())
                                        if (ext.isEnabled) {
                                            // Disabling runs before unloading, which clears the
                                            // api field that stopping may rely on.
                                            manager.disableExtension(ext)
                                        }
                                        manager.unloadExtension(ext)
                                    }
                                }
                                // Runs even for packages not in the whitelist, and rewrites the
                                // file either way.
                                manager.removeFromWhitelist(pkg)
                                manager.plugDJ.getConnectionManager().publish(ExtensionAppEvents())
                                PlugDJ.logDebug("Removed: ${intent.dataString}")
                            }
                        }
                    }
                }
            }
        }
    }

    fun registerPackageReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // The "package" scheme is needed because package broadcasts carry a package: data URI,
        // which a filter without a scheme would not match.
        filter.addDataScheme("package")
        context.registerReceiver(receiver, filter)
    }

    /** Drops what is left of the loaded extensions once each one was disabled and unloaded. */
    fun clear() {
        // availableExtensions, the whitelist and unloadedLoaders are left untouched.
        loadedExtensions.clear()
        extensionLoaders.clear()
        loadedClasses.clear()
    }

    fun unregisterPackageReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is swallowed, so calling this before registering or twice does not reach
            // the caller.
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            //ignore
        }
    }
}
