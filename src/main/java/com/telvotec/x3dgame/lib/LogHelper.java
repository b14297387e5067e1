/*
 * Forwards engine log lines, with tag and text unchanged, to Android's info and error levels.
 */
package com.telvotec.x3dgame.lib;

import android.util.Log;

/**
 * Engine log calls, passed straight to android.util.Log.
 */
public class LogHelper {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
