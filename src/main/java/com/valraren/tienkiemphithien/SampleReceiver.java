/*
 * Receives the Splay SDK's login, logout and purchase callbacks and forwards login outcomes to the
 * engine through PlatformHelper. It keeps the last user id and a login flag, which GamePlatformSdk
 * reads to decide whether to show the login form and which id to track.
 */
package com.valraren.tienkiemphithien;

import android.util.Log;

import com.valraren.gamesdk.core.SplayReceiver;
import com.valraren.gamesdk.models.SplaySession;
import com.valraren.gamesdk.models.SplayTransResult;
import com.telvotec.x3dgame.lib.PlatformHelper;

public class SampleReceiver extends SplayReceiver{
	protected String userId = "";
    private boolean is_login = false;
	/**
	 * Limits relogin to the first logout success of this instance; a new receiver from a later
	 * _Qdinit starts again at 0.
	 */
	private int logout_flag = 0;
	@Override
	public void onLoginSuccess(SplaySession splaySession) {
		Log.i("splaySdk", "onLoginSuccess");
		Log.i("splaySdk", "email="
				+ splaySession.email + " " + "expireDate=" + splaySession.expireDate + " "
				+ "userId=" + splaySession.userId
				+ " " + "userName=" + splaySession.userName + " " + "accountType=" +splaySession.accountType);
		userId = splaySession.userId;
		is_login = true;
		// The result goes as alternating key-value strings, where "username" carries the session's
		// userId.
		PlatformHelper.loginResult(new String[]{"accessToken",splaySession.accessToken,"username",splaySession.userId,"accountType",""+splaySession.accountType});

	}

	@Override
	public void onLoginError(String message) {
		Log.i("splaySdk", "onLoginError");
		Log.i("splaySdk", message);
		// Errors and cancels both report result 0 with the text under "msg", and neither changes
		// is_login.
		PlatformHelper.loginResult(0,"","","", new String[]{"msg",message});

	}

	@Override
	public void onLogoutSuccess() {
		Log.i("splaySdk", "onLogoutSuccess");
		if (logout_flag < 1) {
			PlatformHelper.relogin();
			logout_flag++;
		}
		// The flag is cleared whether or not relogin was triggered.
		is_login = false;
	}

	@Override
	public void onLogoutError(String message) {
		Log.i("splaySdk", "onLogoutError");
	}

	@Override
	public void onLoginCancel() {
		Log.i("splaySdk", "onLoginCancel");
		PlatformHelper.loginResult(0,"","","", new String[]{"msg","loginCancel"});

	}

	@Override
	public void onPurchaseFinished(String message, SplayTransResult splayTransResult) {
		Log.i("splaySdk", "onPurchaseFinished-->"+"str="+message+";"+"splayTransResult="+splayTransResult);
	}

	public boolean get_Login_status(){
		return is_login;
	}
}
