/*
 * Gives the app tests a shared Robolectric base. It looks up the application's system services,
 * lets a test switch connectivity on or off and register apps that resolve an intent, and launches
 * whichever activity the package's launch intent names. Tests launch first, then drive the
 * WebView's clients directly through the extension properties declared at the end.
 */
package com.global.sahabatiqro

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.appflix.sahabatiqro.R
import com.global.sahabatiqro.util.Constants
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches the app as Android does, from its launch intent, and keeps the test JVM's own crash handler. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    val context = RuntimeEnvironment.getApplication()
    val jobScheduler = context.getSystemService(JobScheduler::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Captured once at construction, so online(true) can restore the same network object that
     * online(false) removed.
     */
    private val network = connectivity.activeNetworkInfo

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    /** Installs, as far as the package manager tells, an app whose activity [name] answers [intent]. */
    fun resolves(intent: Intent, packageName: String, name: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; this.name = name } })

    /**
     * Offline means no active network at all, which InternetConnection.check reports as false.
     */
    fun online(value: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (value) network else null)

    fun launch(extraUrl: String? = null): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        extraUrl?.let { intent.putExtra(Constants.EXTRA_URL, it) }
        // The activity class is looked up by name from the launch intent, so the test starts
        // whatever the manifest declares as the launcher.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume before it is returned, so
        // any work done in those steps has already run.
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /**
     * Throws a null-pointer exception if the layout has no view with this id.
     */
    val Activity.webView: WebView get() = findViewById(R.id.webView)!!
    val Activity.client: WebViewClient get() = shadowOf(webView).webViewClient
    val Activity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
}
