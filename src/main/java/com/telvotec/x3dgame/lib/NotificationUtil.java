/*
 * Posts local notifications that launch an app when tapped, and defers them through WorkManager.
 * scheduleNotification packs the id, text and package name into a one-time work request tagged
 * with the package name plus the id. When the delay expires NotificationWorker unpacks that data
 * and calls popNotificationNow. cancelNotificationById uses the same tag to drop pending work,
 * while cancelAllNotifications cancels all of the app's unfinished WorkManager work, not only
 * these requests.
 */
package com.telvotec.x3dgame.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class NotificationUtil {

    static final String TAG = NotificationUtil.class.getName();

    /**
     * One channel id and name shared by every notification posted here.
     */
    static String CHANNEL_ID = "com.chtech.f2:push";//在这里可以使用context.getPackageName()来代替
    static String CHANNEL_NAME = "com.chtech.f2:push";//在这里可以使用context.getPackageName()来代替

    private static void createNotificationChannel(Context ctx, String id, String name)
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not change its importance, so this
            // can run before every notification.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void popNotificationNow(Context ctx, int id, String title, String message, String pkgname)
    {
        Log.i(TAG, "popNotificationNow: title=" + title + "&content=" + message);

        createNotificationChannel(ctx, CHANNEL_ID, CHANNEL_NAME);
        // The launch intent is built for pkgname, which may differ from ctx's own package;
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another.
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkgname);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx,0, launchIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(ctx.getResources().getIdentifier("app_icon", "drawable", ctx.getPackageName()))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(id, builder.build());
    }

    public static void scheduleNotification(Context ctx, int id, int delay, String title, String message)
    {
        Log.i(TAG, "scheduleNotification: id="+id + "&title=" +title + "&content=" + message + "&delayMinutes="+delay);
        // These keys must match the ones read back in NotificationWorker.doWork.
        Data data = new Data.Builder()
                .putInt("id", id)
                .putString("title", title)
                .putString("content", message)
                .putString("packageName", ctx.getPackageName())
                .build();

        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(delay, TimeUnit.MINUTES)
                .setInputData(data)
                .addTag(ctx.getPackageName() + id)
                .build();
        // The no-argument getInstance relies on WorkManager already being initialised for the
        // process.
        WorkManager.getInstance().enqueue(notificationWork);
    }

    public static void cancelNotificationById(Context ctx, int id)
    {
        Log.i(TAG, "cancelNotificationById: id=" + id );
        WorkManager.getInstance().cancelAllWorkByTag(ctx.getPackageName()+id);
    }

    public static void cancelAllNotifications(Context ctx)
    {
        Log.i(TAG, "cancelAllNotifications" );
        WorkManager.getInstance().cancelAllWork();
    }
}
