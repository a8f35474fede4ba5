/*
 * Runs as a background job that, when the device is online, polls a notification endpoint and a
 * count endpoint for the stored user. Both requests use the user_id and user_status values from
 * default shared preferences, which fall back to "0". The notification response is cached under
 * "notif". At most one item not yet shown is posted as a system notification per run, and its id
 * is then recorded in preferences so that later runs skip it. The count response sets the launcher
 * badge. On Android N and later, each run schedules the next one at least ten seconds later.
 */
package com.global.sahabatiqro.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.appflix.sahabatiqro.R
import com.global.sahabatiqro.activity.MainActivity
import com.global.sahabatiqro.net.InternetConnection
import com.global.sahabatiqro.util.Constants
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetSchedule : JobService() {
    private val TAG = "SetBud " + javaClass.simpleName

    /**
     * Set in onStartJob only when the connectivity check passes. The response callbacks read them,
     * so they must be initialized before either request is sent.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Returning false tells the scheduler not to retry this job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStopJob")
        return false
    }

    /**
     * Returning true reports the work as still running, because both HTTP calls finish later on
     * their callbacks.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        if (InternetConnection.check(this)) {
            Log.d(TAG, "onStartJob")

            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            editor = preferences.edit()
            editor.apply()

            // The "0" defaults are used when no user has been stored yet.
            val userId = preferences.getString("user_id", "0")
            val userStatus = preferences.getString("user_status", "0")

            getNotification(userId, userStatus)
            getNotificationCount(userId, userStatus)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Scheduling with the fixed job id 110 replaces any pending job that has the same id,
            // so only one follow-up run is queued at a time.
            val myJob = JobInfo.Builder(110, ComponentName(this, GetSchedule::class.java))
            myJob.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            myJob.setRequiresDeviceIdle(false)
            // No periodic interval is set, so runs keep coming only because each run schedules the
            // next one.
            myJob.setMinimumLatency(10000)
            myJob.setRequiresCharging(false)
            val jb = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            jb.schedule(myJob.build())
        }

        return true
    }

    private fun getNotification(userId: String, userStatus: String) {
        val client = AsyncHttpClient()

        // The user id and status are appended as bare query segments after id_app, with no
        // parameter names.
        val url = "https://api.example/apps/egov/process/notification.php?id_app=YOUR_APP_ID&" + userId + "&" + userStatus
        Log.d(TAG, "url => $url")

        client.get(url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    Log.d(TAG, "onSuccess response: ${String(responseBody)}")

                    val response = String(responseBody)

                    // The raw body is cached before parsing, so it is stored even when parsing
                    // then fails.
                    editor.putString("notif", response)
                    editor.apply()

                    val jsonArrayNotif = JSONArray(response)

                    var notified = false

                    // For example, if items with ids 5 and 7 are both unseen, only 5 is shown in
                    // this run and 7 waits for a later run.
                    for (i in 0..(jsonArrayNotif.length() - 1)) {
                        val obj = jsonArrayNotif.getJSONObject(i)

                        val id = Integer.parseInt(obj.getString("id"))
                        // A value of 0, which is also the default for a missing key, marks the id
                        // as not yet notified.
                        val deliver = preferences.getInt(id.toString(), 0)

                        // Notify
                        if (deliver == 0) {
                            if (!notified) {
                                Log.d(TAG, "$id || $deliver")

                                val judul = obj.getString("judul")
                                val deskripsi = obj.getString("deskripsi")
                                val url = obj.getString("url")

                                showNotification(applicationContext, id, judul, deskripsi, url)

                                // Stores the id as its own value, so later runs read a non-zero
                                // value and skip this item.
                                editor.putInt(id.toString(), id)
                                editor.apply()

                                notified = true
                            }
                        }
                    }
                } catch (e: JSONException) {
                    Log.d(TAG, "Error Exception: ${e.message}")
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>, responseBody: ByteArray, error: Throwable) {
                Log.d(TAG, "Failed")
            }

            override fun onUserException(error: Throwable) {
                Log.d(TAG, "onUserException")
            }
        })
    }

    private fun showNotification(context: Context, id: Int, judul: String, deskripsi: String, url: String) {
        Log.d(TAG, "id: $id || message: $deskripsi || url: $url")

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(Constants.EXTRA_ID, id)
        intent.putExtra(Constants.EXTRA_URL, url)

        // The notification id serves as the request code, so each item gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras. The back stack places the declared parents
        // of MainActivity beneath it.
        val pendingIntent = TaskStackBuilder.create(this)
                .addParentStack(MainActivity::class.java)
                .addNextIntent(intent)
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, "M_CH_ID")
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        builder.setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notifications_active_white_24dp)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(judul)
                .setContentText(deskripsi)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setSound(alarmSound)
                .setContentInfo("Info")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every notification uses the fixed id 1, so each new one replaces the one shown before.
        notificationManager.notify(1, builder.build())
    }

    private fun getNotificationCount(userId: String, userStatus: String) {
        val client = AsyncHttpClient()
        val url = "https://api.example/apps/egov/process/notification_count.php?id_app=YOUR_APP_ID&" + userId + "&" + userStatus
        Log.d(TAG, "url => $url")

        client.get(url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    Log.d(TAG, "onSuccess response: ${String(responseBody)}")

                    val response = String(responseBody)

                    val jsonObject = JSONObject(response)
                    // A missing or non-integer "total" throws JSONException, which leaves the
                    // badge unchanged.
                    val total = jsonObject.getInt("total")


                    // Sets the badge on the launcher icon to the total from the response.
                    ShortcutBadger.applyCount(this@GetSchedule, total)
                } catch (e: JSONException) {
                    Log.d(TAG, "Error Exception: ${e.message}")
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>, responseBody: ByteArray, error: Throwable) {
                Log.d(TAG, "Failed")
            }

            override fun onUserException(error: Throwable) {
                Log.d(TAG, "onUserException")
            }
        })
    }
}
