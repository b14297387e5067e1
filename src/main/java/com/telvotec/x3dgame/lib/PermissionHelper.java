/*
 * Drives runtime permission requests for an activity and calls back once the listed permissions
 * are settled. requestPermissions validates the names, stores the list, activity and callback in
 * static fields and starts a pass; the activity must forward onRequestPermissionsResult and
 * onActivityResult here, and each of those runs another pass. A denied permission is requested
 * again only on the first pass or while the system still offers a rationale. After that, a
 * still-denied permission on the necessary list brings up a dialog that either opens the app's
 * settings screen or exits the process. When nothing is left to ask and every necessary permission
 * is granted, the callback fires and the pass counter resets.
 */
package com.telvotec.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final String TAG = PermissionHelper.class.getName();

    //请求权限码
    private static final int permissionsRequestCode = 100;
    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案
    /**
     * Set by createPermissionLayout and by every requestPermissions, so the latest activity asks.
     */
    private static Activity mActivity = null;
    /**
     * Permissions checked on every pass; replaced by each requestPermissions call whose names are
     * valid.
     */
    private static String[] permissionCheckList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Passes since the last request or completion; on the first pass every missing permission is
     * requested whatever its rationale state.
     */
    private static int mAskTimes = 0;
    //用户需要申请的权限
    private static final String[] defaultNecessaryList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Permissions that must be granted before the callback fires; it only grows, except when the
     * dialog for one of them cannot be built.
     */
    private static final List<String> permissionNecessaryList = new ArrayList<>();
    /**
     * Rebuilt on each pass with the permissions to request this time.
     */
    private static final List<String> mPermissionList = new ArrayList<>();
    private static PermissionCallback mPermissionCallback = null;

    public static LinearLayout createPermissionLayout(Activity activity)
    {
        mActivity = activity;
        LinearLayout wholeMaskLayout = new LinearLayout(mActivity);
        LinearLayout.LayoutParams maskLayoutPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wholeMaskLayout.setOrientation(LinearLayout.VERTICAL);
        wholeMaskLayout.setBackground(mActivity.getResources().getDrawable(mActivity.getResources().getIdentifier("splash2","drawable",mActivity.getPackageName())));
        wholeMaskLayout.setLayoutParams(maskLayoutPara);

        return wholeMaskLayout;
    }

    /**
     * 设置必须申请权限，若权限未获取会引导去设置页面去手动开启权限
     * options form android.Manifest.permission.*
     *
     * @param permissions permission array
     */
    public static void addPermissionNecessaryList(String[] permissions) {
        // Duplicates are skipped, so repeated calls keep each permission once.
        for (String permission : permissions) {
            if (!permissionNecessaryList.contains(permission)) {
                permissionNecessaryList.add(permission);
            }
        }
    }

    /**
     * 动态申请权限
     *
     * @param checks 需要动态申请的权限
     */
    public static void requestPermissions(Activity activity, String[] checks, PermissionCallback callback) {
        // Reset before validation, so a rejected call still leaves the counter at 0; an invalid
        // name returns without storing anything or calling back.
        mAskTimes = 0;
        if (!checkPermissionValid(checks)) {
            return;
        }
        permissionCheckList = checks;
        // The default storage permission is always added to the necessary list, so it is required
        // even when checks omits it.
        addPermissionNecessaryList(defaultNecessaryList);
        mActivity = activity;
        setPermissionsCallback(callback);
        // Runtime checks need both the app's target SDK and the device at API 23 or above;
        // otherwise the callback runs at once.
        if (mActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            // target sdk versions < 23
            closePermission();
        }
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        Log.i(TAG,"onRequestPermissionsResult");
        // The request code and results are ignored; the next pass re-reads the actual grant state.
        requestPermission();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only the return from the settings screen, started with this code, triggers another pass.
        if (requestCode == permissionsRequestCode) {
            requestPermission();
        }
    }

    private static void setPermissionsCallback(PermissionCallback callback) {
        mPermissionCallback = callback;
    }

    private static boolean checkPermissionValid(String[] checkList)
    {
        boolean result = true;
        String info = "请检查以下权限名字合法性：";
        for (String permission: checkList)
        {
            try {
                // Strips the android.permission. prefix and looks the rest up as a field of
                // Manifest.permission, e.g. android.permission.CAMERA becomes CAMERA; every bad
                // name is collected before false is returned.
                String field = permission.contains("android.permission.") ? permission.replace("android.permission.", "") : permission;
                Manifest.permission.class.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                info += permission + ",";
                e.printStackTrace();
                result = false;
            }
        }
        if (!result)
        {
            Log.e(TAG, info);
        }
        return result;
    }

    private static void requestPermission()
    {
        mAskTimes += 1;
        mPermissionList.clear();
        for (int i = 0; i < permissionCheckList.length; i++) {
            //android 6.0+ check permission
            if (mActivity.checkSelfPermission(permissionCheckList[i]) != PackageManager.PERMISSION_GRANTED) {
                // After the first pass, a denied permission is asked again only while
                // shouldShowRequestPermissionRationale is true, which ends the prompts once the
                // user has chosen not to be asked again.
                if (mAskTimes == 1 || mActivity.shouldShowRequestPermissionRationale(permissionCheckList[i])) {
                    mPermissionList.add(permissionCheckList[i]);
                }
            }
        }
        if (mPermissionList.size() > 0) {
            Log.i(TAG, "mPermissionList.size() > 0");
            String[] permissions = new String[mPermissionList.size()];
            permissions = mPermissionList.toArray(permissions);
            // The system's answer returns through onRequestPermissionsResult, which starts the
            // next pass.
            mActivity.requestPermissions(permissions, permissionsRequestCode);
        } else {
            boolean allPermissionGranted = true;
            if (permissionNecessaryList.size() > 0) {
                //check if all permissionNecessaryList is granted
                for (String permission : permissionNecessaryList) {
                    if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        // 如果用户没有授权，那么引导用户去权限设置打开
                        showNeedPermissionDialog(permission, 1);
                        allPermissionGranted = false;
                        break;
                    }
                }
            }
            if (allPermissionGranted) {
                Log.i(TAG, "通过权限检测");
                closePermission();
            }
        }
    }

    private static boolean isPermissionNecessary(String permission) {
        if (null == permissionNecessaryList || permissionNecessaryList.size() == 0) {
            return false;
        }
        for (String str : permissionNecessaryList) {
            if (str.equalsIgnoreCase(permission)) {
                return true;
            }
        }
        return false;
    }

    private static void showNeedPermissionDialog(String permission, int status) {

        String title = "";
        String dialogText = "";
        String NO = "";
        String YES = "";

        try {
            PackageManager packageManager = mActivity.getPackageManager();
            // The system's label for the permission is formatted into the
            // necessary_permission_descrip string.
            String permissionName = packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();

            dialogText = String.format(
                    mActivity.getString(mActivity.getResources().getIdentifier("necessary_permission_descrip", "string", mActivity.getPackageName())),
                    permissionName);
            title = mActivity.getString(mActivity.getResources().getIdentifier("necessary_permission_title", "string", mActivity.getPackageName()));
            NO = mActivity.getString(mActivity.getResources().getIdentifier("exit_game", "string", mActivity.getPackageName()));
            YES = mActivity.getString(mActivity.getResources().getIdentifier("go", "string", mActivity.getPackageName()));

        } catch (Exception e) {
            e.printStackTrace();
            // 如果必须要申请的权限弹框失败，移除权限
            if (permissionNecessaryList.contains(permission)) {
                permissionNecessaryList.remove(permission);
                // A new pass runs without that permission, so a failed dialog lookup does not
                // stall the flow.
                requestPermission();
            }
            return;
        }

        CommonDialog dialog = new CommonDialog(mActivity,
                mActivity.getResources().getIdentifier("dialog", "style", mActivity.getPackageName()),
                new CommonDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirmed) {
                        dialog.dismiss();
                        // Confirming opens the app's settings page; declining finishes the
                        // activity and terminates the process.
                        if (confirmed) {
                            startAppSettings(permission);
                        } else {
                            mActivity.finish();
                            System.exit(0);
                        }
                    }
                });
        dialog.setMessage(dialogText)
                .setTitle(title)
                .setPositiveButton(YES)
                .setNegativeButton(NO)
                .show();
    }

    /**
     * 跳转到权限设置界面，引导用户手动去App setting去打开权限
     */
    private static void startAppSettings(String permission) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + mActivity.getPackageName()));
        // Started for a result with permissionsRequestCode so that onActivityResult resumes the
        // check when the user returns.
        mActivity.startActivityForResult(intent, permissionsRequestCode);
    }

    private static void closePermission() {
        // Resetting the pass counter lets the next request start with a full first pass.
        mAskTimes = 0;
        mPermissionCallback.callback();
    }

    public interface PermissionCallback {
        void callback();
    }
}
