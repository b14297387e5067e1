/*
 * A game activity that, after the engine's own onCreate, gives PlatformHelper a GamePlatformSdk
 * built on itself, which initialises the Splay SDK at once.
 */
package com.valraren.tienkiemphithien;

import android.content.Context;
import android.os.Bundle;

import com.telvotec.x3dgame.X3DGameActivity;
import com.telvotec.x3dgame.lib.PlatformHelper;

public class MainActivity extends X3DGameActivity {

	private final Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlatformHelper.init(new GamePlatformSdk(this),this);
	}

}
