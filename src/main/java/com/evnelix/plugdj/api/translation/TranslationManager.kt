/*
 * Keeps every Translation parsed from JSON with Gson, plus one active translation that string
 * lookups read. Activating a translation reflects over its fields, storing each String in its
 * section's map and each nested Section in sectionMap under lowercased names, recursing into
 * sections. A translation must be activated, by a default load or setTranslation, before
 * getTranslation(), path lookups or cleanUp(false) run, since the lateinit fields throw until set.
 */
package com.evnelix.plugdj.api.translation

import com.google.gson.Gson
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.Collections

object TranslationManager {

    private val gson: Gson = Gson()
    private val translations = ArrayList<Translation>()
    private lateinit var translation: Translation
    private lateinit var defaultTranslation: Translation
    private var initlilized = false

    /**
     * Any load, default or not, sets the flag, yet only a default load activates the translation.
     */
    fun <T: Translation> loadTranslation(translationFile: String, clazz: Class<T>, default: Boolean) {
        val translation = gson.fromJson(translationFile, clazz)
        translations.add(translation)
        if (default) {
            defaultTranslation = translation
            setTranslation(defaultTranslation)
        }
        initlilized = true
    }

    /**
     * With removeAll false only the active translation survives; iterating a copy lets the list
     * change during the loop. The active translation stays set even after removeAll empties the
     * list.
     */
    fun cleanUp(removeAll: Boolean) {
        if (removeAll) {
            translations.clear()
        } else {
            translations.toList()
                    .filter { it != translation }
                    .forEach { translations.remove(it) }
        }
        if (initlilized) {
            defaultTranslation = translation
        }
    }

    /**
     * Matches the locale's language code against the lowercased name, so "EN" finds a translation
     * whose locale language is "en"; the first match wins.
     */
    fun <T: Translation> getTranslation(name: String): T? {
        return translations.firstOrNull { it.lang.locale.language.contentEquals(name.toLowerCase()) } as? T
    }

    fun <T: Translation> getTranslation(lang: Lang): T? {
        return translations.firstOrNull { it.lang == lang } as? T
    }

    fun <T: Translation> getTranslation(): T {
        return translation as T
    }

    fun getLoadedTranslations(): List<Translation> {
        return Collections.unmodifiableList(
                ArrayList<Translation>(translations))
    }

    fun setTranslation(translation: Translation) {
        TranslationManager.translation = translation
        generateMap(TranslationManager.translation)
    }

    private fun generateMap(translation: Translation) {
        // Only fields declared by the runtime class are scanned, not inherited ones.
        translation.javaClass.declaredFields
                .forEach { scan(translation, translation, it) }
    }

    // Registers string fields and nested sections under their lowercased field names
    private fun scan(translation: Translation, section: Section, field: Field) {
        field.isAccessible = true
        val value = field.get(section)
        if (value is String) {
            section.map.put(field.name.toLowerCase(), value)
        } else if (value is Section) {
            section.sectionMap.put(field.name.toLowerCase(), value)
            value.javaClass.declaredFields
                    .forEach { scan(translation, value, it) }
        }
    }

    fun getTranslationByLocation(stringLocation: String): String {
        val translation = getTranslation<Translation>()

        fun unresolved(): TranslationNotFoundException {
            return TranslationNotFoundException("Translation for string $stringLocation could not be resolved! "
                    + "Translation: ${translation.lang}")
        }

        // Keys were stored lowercased, so lookups ignore case. Example: "menu.chat.send" gives
        // menu, chat, send; menu and chat come from sectionMap in turn and send from the last
        // section's map. An empty segment, as in "a..b", matches nothing and throws.
        val locations = stringLocation.toLowerCase().split(".")
        if (locations.size == 1) {
            return translation.map.get(stringLocation.toLowerCase()) ?: throw unresolved()
        }

        var section = translation as Section
        for (x in 0..locations.size) {
            if (x == locations.size - 1) {
                return section.map[locations[x]] ?: throw unresolved()
            }
            section = section.sectionMap[locations[x]] ?: throw unresolved()
        }

        throw unresolved()
    }

}
