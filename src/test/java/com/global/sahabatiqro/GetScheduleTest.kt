/*
 * Tests the polling job. Each test starts a local HTTPS server with three notifications, launches
 * the app, and feeds the WebView client a page URL so that user 7 is stored. It then builds the
 * job's service and calls onStartJob. The job's work finishes asynchronously, so idleUntil keeps
 * checking the server's query log and the main looper until the expected state appears. A single
 * run is expected to make two requests, which is why query counts step by two.
 */
package com.global.sahabatiqro

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobService
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.appflix.sahabatiqro.R
import com.global.sahabatiqro.activity.MainActivity
import com.global.sahabatiqro.util.Constants
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.NotificationServer

class GetScheduleTest : AppTest() {
    private lateinit var server: NotificationServer
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Prefix of each notification's url; the ids 11, 12 and 13 are appended.
     */
    private val agenda = "https://portal.example/apps/egov/agenda.php?id="

    private fun serve(app: String = Constants.APP_ID) {
        // Two notifications belong to user 7 and one to user 8, so user 7 should receive ids 11
        // and 12. Passing another app id makes every notification belong to that app instead.
        server = NotificationServer(JSONArray("""[
            {"id_app": "$app", "user_id": "7", "id": "11", "judul": "Rapat", "deskripsi": "Rapat dinas", "url": "${agenda}11"},
            {"id_app": "$app", "user_id": "7", "id": "12", "judul": "Cuti", "deskripsi": "Cuti disetujui", "url": "${agenda}12"},
            {"id_app": "$app", "user_id": "8", "id": "13", "judul": "Lain", "deskripsi": "Pengguna lain", "url": "${agenda}13"}]"""))
    }

    /**
     * server is lateinit, so every test must call serve() first; otherwise this throws
     * UninitializedPropertyAccessException.
     */
    @After
    fun stopServer() = server.close()

    /** Launches the app, which queues the job, and opens a page of user 7. */
    private fun signIn(): Activity {
        val activity = launch()
        // Only onPageFinished is called, and it makes the activity store id_app, user_id and
        // user_status from the URL's query, as pageUrlKeepsTheUserInPreferences checks.
        activity.client.onPageFinished(activity.webView, "${Constants.BASE_URL}home.php?id_app=YOUR_APP_ID&user_id=7&user_status=1")
        return activity
    }

    /** The service of the queued job 110, as the manifest declares it. */
    private fun service(): JobService {
        // single fails if no job with id 110 is pending, or if more than one is.
        val job = jobScheduler.allPendingJobs.single { it.id == 110 }
        assertEquals("android.permission.BIND_JOB_SERVICE", context.packageManager.getServiceInfo(job.service, 0).permission)
        // Only create() is called, so the service is never bound. onStartJob is then invoked by
        // hand with a null JobParameters.
        return Robolectric.buildService(Class.forName(job.service.className).asSubclass(JobService::class.java)).create().get()
    }

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after ten seconds without failing; the assertions that follow report the
        // missing state.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // The sleep gives the background work time to run, and idling the main looper runs
            // anything that work posted back to the main thread.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Every notification is posted with id 1, so a later one replaces an earlier one; the result
     * is null until something has been posted.
     */
    private fun title() = notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun eachRunPostsOneUndeliveredNotification() {
        serve()
        signIn()
        service().onStartJob(null)
        idleUntil { title() != null && server.queries.size == 2 }
        // Each run posts only one of user 7's two notifications, starting with id 11.
        assertEquals(1, notifications.allNotifications.size)
        val notification = notifications.getNotification(1)
        assertEquals("Rapat", title())
        assertEquals("Rapat dinas", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notifications_active_white_24dp, notification.smallIcon.resId)
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("${agenda}11", opened.getStringExtra(Constants.EXTRA_URL))
        // A delivered notification is marked by a key equal to its id, storing the id as an int.
        // The default 0 means not yet delivered, so 12 is still waiting.
        assertEquals(11, preferences.getInt("11", 0))
        assertEquals(0, preferences.getInt("12", 0))
        // notif holds the last body fetched from notification.php: here, the array of user 7's two
        // items.
        assertEquals(2, JSONArray(preferences.getString("notif", null)).length())

        service().onStartJob(null)
        // The second run skips 11 because it is already marked, and posts 12 under the same id.
        // Two more requests bring the total to four.
        idleUntil { title() == "Cuti" && server.queries.size == 4 }
        assertEquals("Cuti", title())
        assertEquals(12, preferences.getInt("12", 0))
    }

    @Test
    fun bodyThatIsNotAnArrayPostsNothing() {
        // No notification has this app id, so both pages answer with an object containing the
        // error "unknown id_app". The job stores that object under notif but posts nothing.
        serve("OTHER_APP")
        signIn()
        service().onStartJob(null)
        idleUntil { preferences.contains("notif") && server.queries.size == 2 }
        assertTrue(preferences.getString("notif", "")!!.contains("unknown id_app"))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun launcherBadgeShowsTheServersTotal() {
        serve()
        // Both resolvers are registered before signIn, so they already exist when the job runs.
        resolves(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "test.launcher", "Home")
        resolves(Intent("android.intent.action.BADGE_COUNT_UPDATE"), "test.launcher", "BadgeReceiver")
        signIn()
        service().onStartJob(null)
        val badge = { shadowOf(context).broadcastIntents.lastOrNull { it.action == "android.intent.action.BADGE_COUNT_UPDATE" } }
        idleUntil { badge() != null && server.queries.size == 2 }
        // The badge_count extra must equal the total from notification_count.php, which is 2 for
        // user 7.
        assertEquals(2, badge()!!.getIntExtra("badge_count", -1))
    }

    @Test
    fun everyRunQueuesTheNextAndOfflineRunsAskNothing() {
        serve()
        signIn()
        val service = service()
        // Cancelling the job queued at launch shows that the pending job checked next was queued
        // by onStartJob itself.
        jobScheduler.cancelAll()
        assertTrue(service.onStartJob(null))
        assertEquals(10000, jobScheduler.getPendingJob(110).minLatencyMillis)
        idleUntil { server.queries.size == 2 }
        assertEquals(2, server.queries.size)

        // While offline, the run still queues the next job but sends no request. A fixed sleep is
        // used because there is no event to wait for when nothing should happen.
        online(false)
        jobScheduler.cancelAll()
        service.onStartJob(null)
        assertEquals(10000, jobScheduler.getPendingJob(110).minLatencyMillis)
        Thread.sleep(500)
        assertEquals(2, server.queries.size)
    }

    @Test
    fun afterLogoutTheJobAsksAsNoUser() {
        serve()
        val activity = signIn()
        // Starting logout.php clears the stored user. Afterwards the user part of both queries is
        // a bare 0, while id_app and user_status keep their sign-in values.
        activity.client.onPageStarted(activity.webView, "${Constants.BASE_URL}logout.php", null)
        service().onStartJob(null)
        idleUntil { server.queries.size == 2 }
        assertEquals(listOf("id_app=YOUR_APP_ID&0&user_status=1"), server.queries.distinct())
    }
}
