package com.evnelix.plugdj.api.translation

import java.util.Locale

/**
 * The languages that have a translation asset under assets/translations. Gson reads the asset's
 * "lang" key into this by constant name.
 */
enum class Lang(val locale: Locale, val languageName: String) {
    EN(Locale.ENGLISH, "English");

    companion object {
        /**
         * Returns null for a language code with no constant.
         */
        fun getLang(code: String): Lang? = values().firstOrNull { it.locale.language == code.toLowerCase() }

        fun getLangByLanguageName(name: String): Lang = values().first { it.languageName == name }
    }
}
