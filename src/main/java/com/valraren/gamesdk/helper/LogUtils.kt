/*
 * Wraps android.util.Log with a tag builder that prefixes "splay_" and caps tags at 23 characters,
 * plus level-named helpers that decide whether a message is passed on. Debug and verbose calls go
 * through only when LOGGING_ENABLED is true and LOG_LEVEL is low enough. Info calls check only the
 * flag, and warning and error calls always reach Log.
 */
package com.valraren.gamesdk.helper

import android.util.Log
import com.valraren.splay.BuildConfig

object LogUtils {

    private val LOG_PREFIX = "splay_"
    private val LOG_PREFIX_LENGTH = LOG_PREFIX.length
    private val MAX_LOG_TAG_LENGTH = 23
    /**
     * Logging starts enabled in every build type but release; callers can reassign this flag at
     * runtime.
     */
    var LOGGING_ENABLED = !BuildConfig.BUILD_TYPE.equals("release", true)

    /**
     * Compared against Log constants, where VERBOSE (2) sits below DEBUG (3); at this default
     * DEBUG level LOGV prints nothing until the level is lowered to Log.VERBOSE.
     */
    var LOG_LEVEL = Log.DEBUG

    /**
     * The 6-character prefix leaves 17 characters for the name, and a longer name is cut to its
     * first 16. A 20-character class name gives a 22-character tag, while a 17-character name is
     * kept whole for 23.
     */
    fun makeLogTag(str: String): String {
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else {
            LOG_PREFIX + str
        }
    }

    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    fun LOGD(tag: String?, message: String?) {
        if (LOGGING_ENABLED) {
            if (LOG_LEVEL <= Log.DEBUG) {
                Log.d(tag, message)
            }
        }
    }

    fun LOGD(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED) {
            if (LOG_LEVEL <= Log.DEBUG) {
                Log.d(tag, message, cause)
            }
        }
    }

    fun LOGV(tag: String?, message: String?) {
        if (LOGGING_ENABLED) {
            if (LOG_LEVEL <= Log.VERBOSE) {
                Log.v(tag, message)
            }
        }

    }

    fun LOGV(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED) {
            if (LOG_LEVEL <= Log.VERBOSE) {
                Log.v(tag, message, cause)
            }
        }
    }

    fun LOGI(tag: String?, message: String?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message)
        }
    }

    fun LOGI(tag: String?, message: String?, cause: Throwable?) {
        if (LOGGING_ENABLED) {
            Log.i(tag, message, cause)
        }
    }

    fun LOGW(tag: String?, message: String?) {
        Log.w(tag, message)
    }

    fun LOGW(tag: String?, message: String?, cause: Throwable?) {
        Log.w(tag, message, cause)
    }

    fun LOGE(tag: String?, message: String?) {
        Log.e(tag, message)
    }

    fun LOGE(tag: String?, message: String?, cause: Throwable?) {
        Log.e(tag, message, cause)
    }

}
