/*
 * Controls the UI language of a Context. It reads a language code saved in the default shared
 * preferences, which falls back to Vietnamese, and makes it the JVM default locale. It then
 * returns a Context whose resources resolve strings in that language. setNewLocale saves the code
 * first and then applies it. Callers must use the returned Context, because on newer APIs the one
 * passed in is left unchanged.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

object LocaleManager {

    const val LANGUAGE_VIETNAMESE = "vi"
    const val LANGUAGE_ENGLISH = "en"

    private const val LANGUAGE_KEY = "language_key"

    fun setLocale(c: Context): Context {
        return updateResources(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    fun getLanguage(c: Context?): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
            LANGUAGE_KEY,
            LANGUAGE_VIETNAMESE
        ).toString()
    }

    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(c: Context, language: String) {
        // commit() writes synchronously, so the new code is on disk before updateResources runs;
        // the SuppressLint annotation silences the lint hint that prefers apply().
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(
            LANGUAGE_KEY, language
        ).commit()
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        var c = context
        val res = c.resources
        val configuration = res.configuration
        val newConfig = Configuration(configuration)
        // On API 17 and up, a new configuration context is returned and the caller's resources
        // stay untouched. Older versions instead mutate the existing Resources in place and return
        // the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig.setLocale(locale)
            c = c.createConfigurationContext(newConfig)
        } else {
            newConfig.locale = locale
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return c
    }

    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // From API 24 a configuration holds a locale list, and this takes its first, preferred
        // entry.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale
    }
}
