// Stand-in for the 3D game engine's main activity (com.telvotec.x3dgame.X3DGameActivity), which is
// not part of this project. Only what the game app uses: a plain Activity that hands its activity
// results to PlatformHelper, as the engine does for its SDK bridge.
package com.telvotec.x3dgame;

import android.app.Activity;
import android.content.Intent;

import com.telvotec.x3dgame.lib.PlatformHelper;

public class X3DGameActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlatformHelper.onActivityResult(requestCode, resultCode, data);
    }
}
