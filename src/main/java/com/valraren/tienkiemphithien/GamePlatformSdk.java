/*
 * Connects the game engine's platform hooks to the Splay game SDK. The constructor runs _Qdinit,
 * which reads the API keys from string resources, registers a SampleReceiver for login, logout and
 * purchase broadcasts, and initialises the SDK into the static sdk field. Later calls for login,
 * role progress, payment, logout and Lua requests all go through that static sdk and receiver, so
 * _Qdinit must have run first. Most lifecycle hooks do nothing, and _QdonDestory unregisters the
 * receiver.
 */
package com.valraren.tienkiemphithien;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valraren.gamesdk.core.SplayGameSDK;
import com.telvotec.x3dgame.X3DGameActivity;
import com.telvotec.x3dgame.lib.IQdSDKAbstract;
import com.telvotec.x3dgame.lib.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlatformSdk extends IQdSDKAbstract {
	private static final String TAG = GamePlatformSdk.class.getName();
	SharedPreferences sharedPreferences;

	/**
	 * Static, so each run of _Qdinit overwrites it with the latest activity, and every SDK call
	 * here uses that activity.
	 */
	public static X3DGameActivity mContext;
	private String apiKey;
	private String sandboxApiKey;
	/**
	 * Assigned only in _Qdinit; login, role tracking, payment, logout and the Lua dispatcher all
	 * dereference it, so they require init to have run.
	 */
	public static SplayGameSDK sdk;
	/**
	 * Read by _QdopenLogin for the login flag and by _QdsetUserInfo for the user id; it is
	 * replaced on each _Qdinit.
	 */
	public static SampleReceiver receiver;


	public GamePlatformSdk(Activity context) {
		super();
		// Creating the object therefore already registers the receiver and initialises the SDK.
		_Qdinit(context);
	}

	@Override
	public void _QdonRestart() {
	}

	@Override
	public boolean _QdisSdkQuit() {
		return false; // 不需要退出界面/return false:You do not need to quit the interface
	}

	@Override
	public void _QddoSdkQuit(Runnable exit) {
	}

	@Override
	public void _Qdinit(Activity context) {
		Log.i(TAG, "_Qdinit..");
		// The activity passed in must be an X3DGameActivity, or this cast throws
		// ClassCastException.
		mContext = (X3DGameActivity) context;
		// getIdentifier looks the key up by name at runtime and returns 0 if it is absent, and
		// getString(0) throws Resources.NotFoundException, so both named string resources must
		// exist.
		apiKey = mContext.getString(mContext.getResources().getIdentifier("api_Key", "string", mContext.getPackageName()));
		sandboxApiKey = mContext.getString(mContext.getResources().getIdentifier("sandbox_ApiKey", "string", mContext.getPackageName()));
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The receiver is registered before SplayGameSDK.init, so any of these six actions
		// broadcast during init already reach it.
		GamePlatformSdk.receiver = new SampleReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.splay.login.success");
		filter.addAction("com.splay.login.error");
		filter.addAction("com.splay.logout.success");
		filter.addAction("com.splay.login.cancel");
		filter.addAction("com.splay.logout.error");
		filter.addAction("com.splay.purchase.finished");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
		sdk = SplayGameSDK.init(mContext, apiKey, sandboxApiKey);
		// unzipFinish is static and becomes true only after InitPermissionActivity.unzip reads
		// every archive entry in this process, so the event fires only on a launch that extracted
		// the OBB.
		if(InitPermissionActivity.unzipFinish == true)
			sdk.trackEvent(mContext, "vtc_complete_extract_obb");
	}

	@Override
	public void _Qdexit() {
	}

	@Override
	public void _QdonActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public void _QdonNewIntent(Intent intent) {
	}

	@Override
	public void _QdonStart() {
	}

	@Override
	public void _QdonResume() {
	}

	@Override
	public void _QdonPause() {
	}

	@Override
	public void _QdonStop() {
	}

	@Override
	public void _QdonDestory() {
		// This unregisters the same static receiver that _Qdinit registered with the
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}

	@Override
	public void _QdopenYYBLogin(int type) {
	}

	@Override
	public void _QdshowDialog(String title, String message) {
	}

	@Override
	public void _QdopenLogin() {
		Log.i(TAG, "splayLogin..");
		// The flag is true only between a login success and the next logout success, so a live
		// session skips both the form and the tracking event.
		if(!GamePlatformSdk.receiver.get_Login_status()){
			sdk.showLoginForm();
			sdk.trackEvent(mContext, "vtc_complete_load_sdk");
		}
	}

	@Override
	public void _QdopenUserPanel() {
	}

	@Override
	public void _QdsetUserInfo(int loginResult, int userId, int userVipLeval, String userLeval, String serverId, String serverName, String serverListVersion, int type, String setExtInfo) {
		// This is the id from the last login success, or the empty string before any login.
		String userID = GamePlatformSdk.receiver.userId;
		// The type selects the tracking call: 1 reports role creation and a first completed level,
		// 50 reports tutorial completion, and 51 reports the over-tutorial step. Any other type
		// makes no call, and only type and the receiver's user id affect what is sent.
		if(type == 1){
			sdk.trackEvent(mContext, "vtc_complete_create_role");
			sdk.trackFirstCompleteLevel(mContext, userID, true);
		}
		else if(type == 50){
			sdk.trackCompleteTutorial(mContext, userID, true);
		}
		else if(type == 51){
			sdk.trackCompleteOverTutorial(mContext, userID, true);
		}
	}

	@Override
	public void _QdopenPay(String itemId, int payResult, int serviceType, int pusdoAPayId, int iapPayId, int gamePayId, String name, String price, String channelId, 
			String subChannelId, float amountPerUnit, String currency, String callbackURL, String userName, String userLevel, String userVipLeval) {
		Log.i(TAG, "_QdopenPay_.."+itemId+"..."+callbackURL);
		// buyInAppItem runs on the UI thread through runOnUiThread, so this method returns before
		// the purchase starts. Only itemId and callbackURL reach the SDK.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sdk.buyInAppItem(itemId, callbackURL); 
			}
		});
	}
	


	@Override
	public void _Qdlogout(String str) {
		sdk.logout(true);
		Log.i(TAG, "_Qdlogout+splayLogout..");
	}

	@Override
	public void _QdCallSdkFuncFromLua(String event, String data, String callback) {
		LogHelper.i("_QdCallSdkFuncFromLua", "key = " + event + "&arg = " + data + "&callback= " + callback);
		// Dispatch takes two steps: the event name is first mapped to an int code, then the code
		// is acted on. An unknown name leaves -1, which matches no case, so nothing happens.
		int switchValueInt = -1;
		final int TRACK_COMPLETE_FIRST_UPDATE = 0;
		final int TRACK_COMPLETE_LOAD_ROLE = 1;
		final int TRACK_COMPLETE_LOAD_SERVER = 2;
		final int GET_DEVICE_PING = 3;
		final int TRACK_EVENT_SCREEN = 4;

		// For example, "vtcCompleteLoadRole" maps to 1, which sends the event
		// "vtc_complete_load_role".
		switch (event) {
			case "vtcCompleteFirstUpdate":
				switchValueInt = TRACK_COMPLETE_FIRST_UPDATE;
				break;

			case "vtcCompleteLoadRole":
				switchValueInt = TRACK_COMPLETE_LOAD_ROLE;
				break;

			case "vtcCompleteLoadServerList":
				switchValueInt = TRACK_COMPLETE_LOAD_SERVER;
				break;

			case "vtcPingInfo":
				switchValueInt = GET_DEVICE_PING;
				break;

			case "vtcSendEventScreen":
				switchValueInt = TRACK_EVENT_SCREEN;
				break;
		}
		switch (switchValueInt) {
			case TRACK_COMPLETE_FIRST_UPDATE:
				sdk.trackEvent(mContext, "vtc_complete_first_update");
				break;
			case TRACK_COMPLETE_LOAD_ROLE:
				sdk.trackEvent(mContext, "vtc_complete_load_role");
				break;
			case TRACK_COMPLETE_LOAD_SERVER:
				sdk.trackEvent(mContext, "vtc_complete_load_server_list");
				break;
			case GET_DEVICE_PING:
				try{
					// data must be a JSON object with the fields sourceIP, destinationIP, data and
					// time. For example,
					// {"sourceIP":"a","destinationIP":"b","data":"VN","time":"30"} calls
					// ping_info("a","b",30,"VN"). A missing field throws JSONException, which
					// prints the stack trace, and no ping is sent.
					JSONObject json = new JSONObject(data);
					String sourceIP = json.getString("sourceIP");
					String destinationIP = json.getString("destinationIP");
					String country = json.getString("data");
					String time = json.getString("time");

					//call ping api
					sdk.ping_info(sourceIP, destinationIP, Integer.parseInt(time), country);
				}catch (JSONException e){
					e.printStackTrace();
				}
				break;
			case TRACK_EVENT_SCREEN:
				// The raw data string is passed through without parsing.
				sdk.sendEventScreen(data);
				break;
		}
	}
}
