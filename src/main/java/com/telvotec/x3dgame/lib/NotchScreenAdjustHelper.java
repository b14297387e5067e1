/*
 * Works out whether the display has a notch or cutout and how many pixels of the top edge to keep
 * clear. On Android P and later it reads the decor view's root insets for a display cutout and
 * honours the window's cutout mode. Otherwise it falls back to manufacturer-specific probes, most
 * of which load system classes by reflection and give false when those classes or methods are
 * absent. hasNotchScreen stores the activity in the shared static context that every probe reads,
 * so it must run before them. getNotchSize builds on it and reports the platform status bar height
 * as the size.
 */
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotchScreenAdjustHelper {
    /**
     * Codes returned by getDeviceBrand; 0 stands for any brand not matched there.
     */
    public static final int DEVICE_BRAND_HUAWEI		= 0x0002;
    public static final int DEVICE_BRAND_XIAOMI		= 0x0004;
    public static final int DEVICE_BRAND_OPPO		= 0x0001;
    public static final int DEVICE_BRAND_VIVO		= 0x0003;

    /**
     * Fixed pixel value returned by getNotchSizeAtOppo, not scaled by screen density.
     */
    private static final int default_notch_size = 80;
    /**
     * Flag passed to the reflective isFeatureSupport call when probing for a notch.
     */
    private static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    private static final int VIVO_FILLET = 0x00000008;//是否有圆角
    /**
     * Context read by every probe below; only hasNotchScreen assigns it, so it is null until that
     * method has run and afterwards holds the last activity passed in.
     */
    private static Context mContext;

    public static boolean hasNotchScreen(Activity activity) {
        mContext = activity;
        // Below API 26 no check is made and the answer is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }

        /** Android P 刘海屏判断 */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // getRootWindowInsets returns null while the decor view is not attached; in that case
            // this branch is skipped and the manufacturer probes below decide instead.
            WindowInsets windowInsets = activity.getWindow().getDecorView()
                    .getRootWindowInsets();
            if (windowInsets != null)
            {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null)
                {
                    LogHelper.e("NotchScreenAdjustHelper", "displayCutout is null!");
                    return false;
                }else{
                    // 窗口设置为不使用刘海区域时，视为没有刘海
                    int mode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
                    // Any mode other than NEVER, such as DEFAULT or SHORT_EDGES, is reported as a
                    // notch.
                    if(mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER)
                    {
                        LogHelper.e("NotchScreenAdjustHelper", "layoutInDisplayCutoutMode is " + mode);
                        return false;
                    }else{
                        return true;
                    }
                }
            }
        }

        // Reached on API 26 and 27, or on P and later when the insets were null; the probes run in
        // this order and stop at the first that returns true.
        if ( hasNotchAtXiaomi() || hasNotchAtHuawei()|| hasNotchAtOPPO()|| hasNotchAtVivo())
        {
            return true;
        }

        return false;
    }

    public static int getNotchSize(Activity activity)
    {
        // The brand code is only written to the log and does not change the size returned.
        int brand = getDeviceBrand();

        // This call also sets mContext, which the settings lookup below reads.
        if (!hasNotchScreen(activity))
        {
            LogHelper.i("NotchScreenAdjustHelper", "NoNotchScreen!---brand=" + brand + "\n");
            return 0;
        }

        //是否对显示进行修复
        if (Settings.Global.getInt(mContext.getContentResolver(),
                "force_black", 0) == 1) {
            return 0;
        }


        // Width and height are read only for the log line that follows.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        LogHelper.i("NotchScreenAdjustHelper","displayWidth = " + displayWidth
                + ", displayHeight = " + displayHeight +"\n");

        int notchSize = 0;
        // getIdentifier returns 0 when the dimen is not found, leaving the size at 0; otherwise
        // the dimen is converted to pixels, so for example 24dp at density 3.0 gives 72.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            notchSize =  activity.getResources().getDimensionPixelSize(resourceId);
        }

        LogHelper.i("NotchScreenAdjustHelper", "HasNotchScreen!---brand=" + brand + "\nNotchSize=" + notchSize + "!");
        return notchSize;
    }

    /**
     * 判断小米手机是否有刘海
     *
     * @return
     */
    private static boolean hasNotchAtXiaomi() {
        // Reads an integer system property through the hidden android.os.SystemProperties class
        // with a default of 0; only a value of exactly 1 counts as a notch, and on any other
        // manufacturer or any reflection failure result stays 0.
        int result = 0;
        // The manufacturer string is compared exactly and case-sensitively.
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            try {
                Class<?> systemProperties = mContext.getClassLoader().loadClass("android.os.SystemProperties");
                Method getInt = systemProperties.getMethod("getInt", new Class<?>[]{String.class, int.class});
                result = (Integer) getInt.invoke(systemProperties, new Object[]{"ro.miui.notch", new Integer(0)});
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (result == 1) {
            Log.i("NotchAdjustHelper", "hasNotchAtXiaomi:true");
        } else {
            Log.i("NotchAdjustHelper", "hasNotchAtXiaomi:false");
        }
        return result == 1;
    }

    /**
     * 获取小米刘海尺寸（状态栏高度）
     * 失败返回0
     *
     * @return
     */
    private static int getNotchSizeAtXiaomi(Context ctx) {
        // Same status-bar-height lookup as in getNotchSize but from the given context; 0 when the
        // dimen resource is missing.
        int notchSize = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            notchSize = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return notchSize;
    }

    /**
     * 判断华为手机是否有刘海
     *
     * @return
     */
    private static boolean hasNotchAtHuawei() {
        boolean ret = false;
        // Calls a static vendor method by reflection, so invoke gets the Class object as an
        // ignored receiver. Each failure is logged and ret stays false; returning from finally
        // also discards any other throwable raised inside the try.
        try {
            ClassLoader cl = mContext.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("NotchAdjustHelper", "hasNotchAtHuawei Exception");
        }
        finally {
            return ret;
        }
    }


    /*
     * 获取刘海尺寸：int[0]值为刘海宽度 int[1]值为刘海高度
     * 返回刘海高度，未获取到尺寸时返回0
     */
    public static int getNotchSizeAtHuawei(Context ctx) {
        // Defaults to {0, 0} so a reflection failure yields 0; on success the second element, the
        // height, is returned and the width is dropped.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = ctx.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("NotchScreenUtil", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("NotchScreenUtil", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("NotchScreenUtil", "getNotchSize Exception");
        }
        return ret[1];
    }

    private static boolean hasNotchAtVivo() {
        boolean ret = false;
        try {
            ClassLoader cl = mContext.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport",int.class);
            // The boxed result of the static feature query is unboxed into ret; any failure leaves
            // it false.
            ret = (boolean) get.invoke(FtFeature,VIVO_NOTCH);

        } catch (ClassNotFoundException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("NotchAdjustHelper", "hasNotchAtVivo Exception");
        }
        finally {
            return ret;
        }
    }

    public static int getNotchSizeAtVivo(Context ctx)
    {
        // A fixed 27dp converted to pixels for the current density, e.g. 81 px at density 3.0.
        return dp2px(ctx,27);
    }
    private static int dp2px(Context ctx ,int dp) {
        // applyDimension multiplies dp by the display density and the cast truncates, so 27dp at
        // density 2.75 becomes 74.25 and then 74.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,ctx.getResources().getDisplayMetrics());
    }

    private static boolean hasNotchAtOPPO() {
        // ret starts true and the method returns its negation: without the system feature the
        // answer is false, a reflection failure leaves ret true and also gives false, and only a
        // false result from the reflective call gives true.
        boolean ret = true;
        String packageName = mContext.getPackageName();
        PackageManager pm = mContext.getPackageManager();
        boolean hasFeature = pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if (!hasFeature)
            return false;
        try {
            ClassLoader cl = mContext.getClassLoader();
            Class ColorDisplayCompatUtils = cl.loadClass("com.color.util.ColorDisplayCompatUtils");
            Method get = ColorDisplayCompatUtils.getMethod("inInstalledCompatPkgList", int.class);
            ret = (boolean) get.invoke(ColorDisplayCompatUtils, packageName);
        } catch (ClassNotFoundException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtOppo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("NotchAdjustHelper", "hasNotchAtOppo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("NotchAdjustHelper", "hasNotchAtOppo Exception");
        }
        finally {
            return !ret;
        }
    }
    /*
     * 获取Android设备品牌
     * 华为：返回2；小米：返回4；oppo：返回1；VIVO：返回3；其它：返回0
     */
    public static int getDeviceBrand() {
        int brandReg = 0;
        // The brand is trimmed and upper-cased, then matched by substring in this order with the
        // first hit winning; for example " foo " becomes "FOO", matches nothing and returns 0. Two
        // different tokens map to the same code.
        String brand = Build.BRAND.trim().toUpperCase();
        LogHelper.i("NotchScreenAdjustHelper","getDeviceBrand()->" + brand);
        if (brand.contains("HUAWEI")) {
            brandReg = DEVICE_BRAND_HUAWEI;
            Log.d("device brand", "HUAWEI");
        }else if (brand.contains("HONOR")) {
            brandReg = DEVICE_BRAND_HUAWEI;
            Log.d("device brand", "HONOR");
        }
        else if (brand.contains("OPPO")) {
            brandReg = DEVICE_BRAND_OPPO;
            Log.d("device brand", "OPPO");
        }
        else if (brand.contains("VIVO")) {
            brandReg = DEVICE_BRAND_VIVO;
            Log.d("device brand", "VIVO");
        }
        else if (brand.contains("XIAOMI")) {
            brandReg = DEVICE_BRAND_XIAOMI;
            Log.d("device brand", "XIAOMI");
        }
        return brandReg;
    }

    public static int getNotchSizeAtOppo() {
        // Always the constant 80, whatever the device or density.
        return default_notch_size;
    }

}
