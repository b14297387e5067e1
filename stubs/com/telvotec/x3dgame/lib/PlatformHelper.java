// Stand-in for the 3D game engine's platform helper (com.telvotec.x3dgame.lib.PlatformHelper), which
// is not part of this project. It keeps the SDK bridge so the game's part can be played on it
// (getSdk()), hands activity results on to the bridge, and records the login results the game
// would receive in the public list "received" (each line is also printed to System.out).
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PlatformHelper {

    /**
     * What the game would have received, one line per call, oldest first.
     */
    public static final List<String> received = new ArrayList<>();

    private static IQdSDKAbstract mSdk = null;
    private static Activity mActivity = null;

    public static void init(IQdSDKAbstract sdk, Activity activity) {
        mSdk = sdk;
        mActivity = activity;
    }

    /**
     * The bridge given to the last init, or null before it.
     */
    public static IQdSDKAbstract getSdk() {
        return mSdk;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launcher activity calls this before any bridge exists.
        if (mSdk != null) {
            mSdk._QdonActivityResult(requestCode, resultCode, data);
        }
    }

    public static void loginResult(String[] kv) {
        receive("loginResult " + pairs(kv));
    }

    public static void loginResult(int result, String arg1, String arg2, String arg3, String[] kv) {
        receive("loginResult(" + result + ", \"" + arg1 + "\", \"" + arg2 + "\", \"" + arg3 + "\") " + pairs(kv));
    }

    public static void relogin() {
        receive("relogin");
    }

    private static void receive(String line) {
        received.add(line);
        System.out.println("PlatformHelper: " + line);
    }

    /**
     * {"a","1","b","2"} becomes {a=1, b=2}.
     */
    private static String pairs(String[] kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(kv[i]).append('=').append(kv[i + 1]);
        }
        return sb.append('}').toString();
    }
}
