/*
 * Runs when a request queued by scheduleNotification comes due, reading back its id, title, text
 * and package name and posting the notification at once.
 */
package com.telvotec.x3dgame.lib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // push notification
    @NonNull
    @Override
    public Result doWork() {
        Data inputData = this.getInputData();
        // A missing id falls back to 0, and missing strings come back as null.
        int id = inputData.getInt("id", 0);
        String title = inputData.getString("title");
        String content = inputData.getString("content");
        String packageName = inputData.getString("packageName");
        NotificationUtil.popNotificationNow(this.getApplicationContext(), id, title, content, packageName);
        // Success is returned whenever popNotificationNow returns normally, so no retry is
        // requested.
        return Result.success();
    }
}
