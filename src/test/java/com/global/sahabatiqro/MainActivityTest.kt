/*
 * Tests the main activity: the page it loads, the poll job it queues and its offline alert. They
 * also cover which URLs it accepts from a notification extra or a tapped link, its error pages,
 * the user values it stores, how it hands file chooser results to the page, and back navigation.
 * The WebView's client and chrome client are called directly with chosen URLs instead of real page
 * loads, and online() switches connectivity between steps. MediaScanner answers for the media
 * store authority with empty results so the camera branch can run.
 */
package com.global.sahabatiqro

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient
import com.appflix.sahabatiqro.R
import com.global.sahabatiqro.service.GetSchedule
import com.global.sahabatiqro.util.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainActivityTest : AppTest() {
    /**
     * A page URL whose query holds id_app, user_id 42 and user_status 2. Tests use it as a tapped
     * link, as a failing page and as the source of the stored values.
     */
    private val page = "https://portal.example/apps/egov/home.php?id_app=YOUR_APP_ID&user_id=42&user_status=2"

    /**
     * Title of the most recent alert dialog, used to check the offline message.
     */
    private fun alertTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.title

    @Test
    fun launchLoadsTheHomePageAndHidesTheProgressBar() {
        val activity = launch()
        assertEquals(Constants.HOME_PAGE, activity.loadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.allowFileAccess)
        val progress = activity.findViewById<View>(R.id.ll_progress_bar)
        assertEquals(View.VISIBLE, progress.visibility)
        activity.client.onPageStarted(activity.webView, Constants.HOME_PAGE, null)
        assertEquals(View.GONE, progress.visibility)
        // Both callbacks hide the progress bar, so it is made visible again here to show that
        // onPageFinished hides it by itself.
        progress.visibility = View.VISIBLE
        activity.client.onPageFinished(activity.webView, Constants.HOME_PAGE)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun launchQueuesThePollJob() {
        launch()
        val job = jobScheduler.allPendingJobs.single()
        assertEquals(110, job.id)
        assertEquals(GetSchedule::class.java.name, job.service.className)
        // The delay of 10000 ms and the any-network requirement match what GetScheduleTest checks
        // on each rescheduled job.
        assertEquals(10000, job.minLatencyMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
    }

    @Test
    fun offlineLaunchAlertsAndItsButtonTriesAgain() {
        online(false)
        val activity = launch()
        assertEquals("Tidak ada koneksi internet", alertTitle())
        // An offline launch loads nothing. The alert's positive button retries, and idling the
        // main looper runs that retry, so the home page loads once connectivity is back.
        assertNull(activity.loadedUrl)
        online(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Constants.HOME_PAGE, activity.loadedUrl)
    }

    @Test
    fun notificationUrlLoadsOnlyForHttpSchemes() {
        val news = "https://portal.example/apps/egov/berita.php?id=3"
        assertEquals(news, launch(news).loadedUrl)
        // An https extra is loaded as given, while a javascript: extra is ignored and the home
        // page loads instead.
        assertEquals(Constants.HOME_PAGE, launch("javascript:alert(1)").loadedUrl)
    }

    @Test
    fun tappedLinkLoadsOnlyWhenOnline() {
        val activity = launch()
        // Returning true means the activity loads the link in its own WebView.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, page))
        assertEquals(page, activity.loadedUrl)
        online(false)
        activity.client.shouldOverrideUrlLoading(activity.webView, Constants.BASE_URL)
        // While offline, the tapped link is not loaded, so the last URL stays the earlier page and
        // the offline alert appears.
        assertEquals(page, activity.loadedUrl)
        assertEquals("Tidak ada koneksi internet", alertTitle())
    }

    @Test
    fun failedPageShowsTheMatchingErrorPage() {
        val activity = launch()
        // The same error gives the general error page while online, and the no-connection page
        // once offline.
        activity.client.onReceivedError(activity.webView, -2, "", page)
        assertEquals("file:///android_asset/page_error.html", activity.loadedUrl)
        online(false)
        activity.client.onReceivedError(activity.webView, -2, "", page)
        assertEquals("file:///android_asset/page_no_internet_connections.html", activity.loadedUrl)
        // Both error pages must exist as assets and contain a body.
        for (name in listOf("page_error.html", "page_no_internet_connections.html")) {
            assertTrue(activity.assets.open(name).reader().readText().contains("<body>"))
        }
    }

    @Test
    fun pageUrlKeepsTheUserInPreferences() {
        val activity = launch()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // BASE_URL has no query, so nothing about the user is stored.
        activity.client.onPageFinished(activity.webView, Constants.BASE_URL)
        assertFalse(preferences.contains("user_id"))
        activity.client.onPageFinished(activity.webView, page)
        // Each value is stored as the whole key=value pair, so user_id holds "user_id=42", not
        // "42".
        assertEquals("id_app=YOUR_APP_ID", preferences.getString("id_app", null))
        assertEquals("user_id=42", preferences.getString("user_id", null))
        assertEquals("user_status=2", preferences.getString("user_status", null))
    }

    @Test
    fun fileChooserHandsThePickedImageThePhotoOrNullToThePage() {
        // These are set up before launch so the chooser can offer a camera that writes into the
        // public pictures directory.
        resolves(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera", "Camera")
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
        val activity = launch()
        val chrome = shadowOf(activity.webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        val picked = mutableListOf<Array<Uri>?>()
        val image = Uri.parse("content://media/external/images/media/7")
        // Three rounds: OK with an image, cancelled, and OK with no data.
        val results = listOf(Activity.RESULT_OK to image, Activity.RESULT_CANCELED to image, Activity.RESULT_OK to null)
        for ((result, data) in results) {
            assertTrue(chrome.onShowFileChooser(activity.webView, { picked.add(it) }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            val selection = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("image/*", selection.type)
            // The result is delivered for the chooser intent itself, which makes the activity pass
            // it on to the page's callback.
            shadowOf(activity).receiveResult(chooser.intent, result, Intent().setData(data))
        }
        // OK with data gives that URI, a cancel gives null, and OK without data falls back to the
        // camera's photo, a file URI named JPEG_….jpg.
        assertArrayEquals(arrayOf(image), picked[0])
        assertNull(picked[1])
        assertTrue(picked[2]!!.single().toString().matches(Regex("file:/.*/JPEG_.*\\.jpg")))
    }

    @Test
    fun backGoesBackInTheWebViewThenCloses() {
        val activity = launch()
        // Two history entries let the WebView go back once; after that no history is left, so the
        // second press finishes the activity.
        shadowOf(activity.webView).pushEntryToHistory(Constants.HOME_PAGE)
        shadowOf(activity.webView).pushEntryToHistory(page)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

/** The media store, which Android asks to scan the file that a camera is to write, for targets below 30. */
class MediaScanner : ContentProvider() {
    /**
     * Returning true lets the provider count as started.
     */
    override fun onCreate() = true
    /**
     * call returns an empty bundle, and every other method returns null or 0, so each request
     * succeeds with nothing in it.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle()
    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
}
