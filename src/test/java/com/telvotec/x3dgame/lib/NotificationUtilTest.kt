/*
 * Robolectric tests of NotificationUtil: immediate posts, delayed posts scheduled through
 * WorkManager, and cancelling by id or all at once. Each delayed notification is found as a
 * pending JobScheduler job, then run by hand through SystemJobService. The notification list of
 * the shadow NotificationManager shows whether it was posted. WorkManager schedules and runs work
 * on its own threads, so each step that depends on a job polls with AppHost.waitFor instead of
 * asserting at once.
 */
package com.telvotec.x3dgame.lib

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.background.systemjob.SystemJobService
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import com.valraren.tienkiemphithien.InitPermissionActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Scheduled notifications run as Android runs delayed WorkManager work: the job WorkManager gives
 * the JobScheduler is started on WorkManager's SystemJobService when its delay has passed.
 */
class NotificationUtilTest : AppTest() {
    /**
     * These are getters, read on every access and never cached in the test instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val jobs get() = app.getSystemService(JobScheduler::class.java)
    /**
     * allNotifications holds every post so far, so its size counts posts across the whole test.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A fresh process: WorkManager is set up again by the manifest's initializer, for this test's app. */
    @Before
    fun newProcess() = AppHost.newProcess()

    @Test
    fun notificationIsPostedNowOrWhenItsScheduledJobRuns() {
        NotificationUtil.popNotificationNow(app, 1, "Daily reward", "Come and collect it", app.packageName)
        // single() also asserts that exactly one notification was posted.
        val now = shown.single()
        assertEquals("Daily reward", now.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification must open InitPermissionActivity; savedIntent is the Intent the
        // PendingIntent was built from.
        assertEquals(InitPermissionActivity::class.java.name, shadowOf(now.contentIntent).savedIntent.component!!.className)

        NotificationUtil.scheduleNotification(app, 2, 30, "Boss", "The boss is back")
        // The job reaches JobScheduler asynchronously, so the test waits for it before reading it.
        AppHost.waitFor("the scheduled job") { jobs.allPendingJobs.isNotEmpty() }
        val job = jobs.allPendingJobs.single()
        // A 30-minute delay must become a minimum latency of more than 29 minutes; the one-minute
        // margin tolerates time passing before the job is scheduled.
        assertTrue(job.minLatencyMillis > TimeUnit.MINUTES.toMillis(29))
        // Scheduling posts nothing; only the immediate notification is there.
        assertEquals(1, shown.size)
        // The job is started by hand, as the system would start it once its delay passes, by
        // handing the pending job's id and extras back to the service.
        val service = Robolectric.buildService(SystemJobService::class.java).create().bind().get()
        service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        // The work runs off the main thread, so the second post is awaited.
        AppHost.waitFor("the scheduled notification") { shown.size == 2 }
        assertEquals("Boss", shown[1].extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun scheduledNotificationsAreCancelledByIdOrAll() {
        NotificationUtil.scheduleNotification(app, 3, 10, "A", "a")
        NotificationUtil.scheduleNotification(app, 4, 10, "B", "b")
        // Two different ids must produce two separate jobs.
        AppHost.waitFor("the scheduled jobs") { jobs.allPendingJobs.size == 2 }
        NotificationUtil.cancelNotificationById(app, 3)
        AppHost.waitFor("one job left") { jobs.allPendingJobs.size == 1 }
        // Cancelling one id leaves the other work enqueued.
        assertEquals(WorkInfo.State.CANCELLED, state(3))
        assertEquals(WorkInfo.State.ENQUEUED, state(4))
        NotificationUtil.cancelAllNotifications(app)
        AppHost.waitFor("no job left") { jobs.allPendingJobs.isEmpty() }
        assertEquals(WorkInfo.State.CANCELLED, state(4))
    }

    /**
     * Scheduled work is tagged with the package name followed by the id, e.g. ending in 3 for id
     * 3. single() asserts that exactly one work item carries the tag, and get() blocks until
     * WorkManager answers.
     */
    private fun state(id: Int) = WorkManager.getInstance(app).getWorkInfosByTag(app.packageName + id).get().single().state
}
