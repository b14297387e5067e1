/*
 * Reads and writes boolean and string values in one private SharedPreferences file named by
 * PREF_NAME. Each write creates a fresh editor and commits synchronously, returning whether the
 * commit succeeded. Reads accept a nullable Context but throw when it is null, because every
 * access goes through getPreferences.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPrefHelper {

    private val TAG = SharedPrefHelper::class.java.simpleName
    const val PREF_NAME = "VALRAREN_SDK_PREFERENCES"
    const val MODE = Context.MODE_PRIVATE

    /**
     * Key names for one-time device and progress flags stored in this file.
     */
    const val DEVICE_ID = "DEVICE_ID"
    const val FIRST_OPEN = "FIRST_OPEN"
    const val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
    const val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"
    const val FIRST_UPDATE = "FIRST_UPDATE"
    const val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"

    private fun getPreferences(context: Context?): SharedPreferences {
        // A null context throws IllegalArgumentException rather than returning empty preferences.
        return context?.getSharedPreferences(PREF_NAME, MODE) ?: throw IllegalArgumentException("Context must not be null")
    }

    private fun getEditor(context: Context): SharedPreferences.Editor {
        return getPreferences(context).edit()
    }

    fun writeBoolean(context: Context, key: String?, value: Boolean?): Boolean {
        // A null value throws a NullPointerException because of the non-null assertion.
        return getEditor(context).putBoolean(key, value!!).commit()
    }

    fun readBoolean(context: Context?, key: String?, defValue: Boolean): Boolean {
        return getPreferences(context).getBoolean(key, defValue)
    }

    fun writeString(context: Context, key: String?, value: String?): Boolean {
        return getEditor(context).putString(key, value).commit()
    }

    fun readString(context: Context?, key: String?, defValue: String?): String {
        // If the key is absent and defValue is null, getString returns null, and Kotlin's toString
        // turns that into the four-letter string "null".
        return getPreferences(context).getString(key, defValue).toString()
    }

}
