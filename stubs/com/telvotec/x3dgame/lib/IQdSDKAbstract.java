// Stand-in for the 3D game engine's SDK bridge base class (com.telvotec.x3dgame.lib.IQdSDKAbstract),
// which is not part of this project. Only the hooks GamePlatformSdk overrides, with the same
// signatures.
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;

public abstract class IQdSDKAbstract {

    public IQdSDKAbstract() {
    }

    public abstract void _QdonRestart();

    public abstract boolean _QdisSdkQuit();

    public abstract void _QddoSdkQuit(Runnable exit);

    public abstract void _Qdinit(Activity context);

    public abstract void _Qdexit();

    public abstract void _QdonActivityResult(int requestCode, int resultCode, Intent intent);

    public abstract void _QdonNewIntent(Intent intent);

    public abstract void _QdonStart();

    public abstract void _QdonResume();

    public abstract void _QdonPause();

    public abstract void _QdonStop();

    public abstract void _QdonDestory();

    public abstract void _QdopenYYBLogin(int type);

    public abstract void _QdshowDialog(String title, String message);

    public abstract void _QdopenLogin();

    public abstract void _QdopenUserPanel();

    public abstract void _QdsetUserInfo(int loginResult, int userId, int userVipLeval, String userLeval, String serverId,
                                        String serverName, String serverListVersion, int type, String setExtInfo);

    public abstract void _QdopenPay(String itemId, int payResult, int serviceType, int pusdoAPayId, int iapPayId, int gamePayId,
                                    String name, String price, String channelId, String subChannelId, float amountPerUnit,
                                    String currency, String callbackURL, String userName, String userLevel, String userVipLeval);

    public abstract void _Qdlogout(String str);

    public abstract void _QdCallSdkFuncFromLua(String event, String data, String data1);
}
