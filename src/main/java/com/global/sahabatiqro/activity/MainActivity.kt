/*
 * Hosts the app's web pages in a WebView and, on every launch, schedules a background job backed
 * by GetSchedule. onCreate prepares shared preferences, then calls startJob and showWebView in
 * that order. showWebView loads either the home page or an http/https URL passed as an intent
 * extra. Its WebView client copies user_id, id_app and user_status query values from visited URLs
 * into default shared preferences, and swaps in bundled asset pages when a load fails. Its chrome
 * client answers page file inputs with an image chooser, keeping the WebView callback and camera
 * photo path in fields until onActivityResult hands the chosen URI back.
 */
package com.global.sahabatiqro.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.appflix.sahabatiqro.R
import com.global.sahabatiqro.base.BaseActivity
import com.global.sahabatiqro.net.InternetConnection
import com.global.sahabatiqro.service.GetSchedule
import com.global.sahabatiqro.util.Constants

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {
    /**
     * Uses the runtime class's simple name, so a subclass would log under its own name.
     */
    private val TAG = "SetBud ${this::class.java.simpleName}"
    /**
     * Fixed job id; JobScheduler replaces a pending job with the same id, so each launch
     * reschedules the job instead of adding another one.
     */
    private val jobId = 110
    /**
     * Both are assigned in onCreate before startJob reads them.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Set by onShowFileChooser and non-null only while a chooser launched from there awaits its
     * result; onActivityResult delivers a value to it and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Shares the value 1 with FILECHOOSER_RESULTCODE, so the SDK level, not the request code,
     * decides which branch of onActivityResult handles a result.
     */
    private val INPUT_FILE_REQUEST_CODE = 1

    /**
     * Holds a "file:"-prefixed absolute path to the temp image, so Uri.parse gives a file-scheme
     * Uri when the camera result carries no data.
     */
    private var cameraPhotoPath: String? = null

    /**
     * Single-URI callback read only by the pre-Lollipop branch of onActivityResult;
     * capturedImageURI is its fallback when the result intent is null.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    private var capturedImageURI: Uri? = null
    private val FILECHOOSER_RESULTCODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // init preference
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The editor is kept in a field for reuse by startJob; applying it here with no pending
        // changes writes nothing.
        editor = preferences.edit()
        editor.apply()

        // The job is scheduled before any connectivity check, so it is queued even when
        // showWebView only shows the offline alert.
        startJob()
        showWebView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.d(TAG, "onActivityResult")

        // Lollipop and later answer the array callback from onShowFileChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null

            // Only handle the file chooser request while a callback is waiting
            if (requestCode == INPUT_FILE_REQUEST_CODE && filePathCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // A capture written to EXTRA_OUTPUT can return no data, so a missing data
                    // string falls back to the saved photo path.
                    if (intent == null || intent.dataString == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraPhotoPath != null) {
                            results = arrayOf(Uri.parse(cameraPhotoPath))
                        }
                    } else {
                        val dataString = intent.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    }
                }

                // results stays null on cancel or empty data, which tells the page nothing was
                // picked; calling and then clearing the callback lets the next file input open a
                // new chooser.
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            } else {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Checks the request code and the pending callback; the inner checks repeat these
            // conditions.
            if (requestCode == FILECHOOSER_RESULTCODE && uploadMessage != null) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == uploadMessage) return
                    var result: Uri? = null
                    try {
                        if (resultCode != Activity.RESULT_OK) {
                            result = null
                        } else {
                            // A null intent is treated as a camera capture and answered with
                            // capturedImageURI.
                            result = if (null == intent) capturedImageURI else intent.data
                        }
                    } catch (e: Exception) {
                        // On an exception the toast shows its text and the callback still receives
                        // null.
                        Toast.makeText(applicationContext, "activity :$e", Toast.LENGTH_LONG).show()
                    }

                    uploadMessage?.onReceiveValue(result)
                    uploadMessage = null
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * Writes isStartJobRun as true on every call; the previous value is read only to be logged.
     */
    private fun startJob() {
        try {
            val isStartJobRun = preferences.getBoolean("isStartJobRun", false)
            Log.d("SetBud", "isStartJobRun: $isStartJobRun")
            editor.putBoolean("isStartJobRun", true)
            editor.apply()

            Log.d("SetBud", "startJob")

            // On N and later the job runs once, at least 10 s after scheduling, on any network. On
            // Lollipop through M it is periodic with a 10000 ms interval and needs an unmetered
            // network.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                val serviceName = ComponentName(this, GetSchedule::class.java)
                val builder = JobInfo.Builder(jobId, serviceName)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                builder.setRequiresDeviceIdle(false)
                builder.setMinimumLatency(10000) // wait at least
                builder.setRequiresCharging(false)
                val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.schedule(builder.build())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                val serviceName = ComponentName(this, GetSchedule::class.java)
                val builder = JobInfo.Builder(jobId, serviceName)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                builder.setRequiresDeviceIdle(false)
                builder.setPeriodic(10000)
                builder.setRequiresCharging(false)
                val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.schedule(builder.build())
            }

        } catch (e: Exception) {
            // Any failure is logged and swallowed, so onCreate still goes on to showWebView.
            Log.d(TAG, "FORCE CLOSE XXXXX")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showWebView() {
        // check connectivity
        if (!InternetConnection.check(this)) {
            // Offline at start: no page loads; the alert's Yes button calls showWebView again to
            // retry.
            showAlert(
                "Tidak ada koneksi internet",
                "Pastikan smartphone anda terhubung dengan internet"
            )
        } else {
            var url: String = Constants.HOME_PAGE

            val extraUrl = intent.getStringExtra(Constants.EXTRA_URL)
            if (extraUrl != null) {
                val scheme = Uri.parse(extraUrl).scheme
                if (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) {
                    url = extraUrl
                } else {
                    Log.d(TAG, "ignored extra_url with scheme: $scheme")
                }
            }

            Log.d(TAG, "url: $url")

            // check webView settings
            webView.settings.javaScriptEnabled = true
            webView.settings.allowFileAccess = true

            // load url
            webView.loadUrl(url)

            // set web view client
            webView.webViewClient = object : WebViewClient() {

                // on received error
                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Connectivity is checked again at error time to choose which bundled page
                    // replaces the failed one.
                    Log.d(TAG, "onReceivedError")

                    val context = view.context
                    val networkUp = InternetConnection.check(context)

                    // check for internet connection
                    if (!networkUp) {
                        webView.loadUrl("file:///android_asset/page_no_internet_connections.html")
                    } else {
                        webView.loadUrl("file:///android_asset/page_error.html")
                    }
                }

                // when url changed
                override fun shouldOverrideUrlLoading(view: WebView, urlLoading: String): Boolean {
                    // Returns true in both branches, so the WebView never navigates by itself.
                    // When online it reloads the URL through loadUrl, which fires onPageStarted
                    // and onPageFinished for it. When offline it stays on the current page and
                    // shows the alert.
                    Log.d(TAG, "shouldOverrideUrlLoading: $urlLoading")

                    // check for internet connection
                    if (!InternetConnection.check(this@MainActivity)) {
                        showAlert(
                            "Tidak ada koneksi internet",
                            "Pastikan smartphone anda terhubung dengan internet"
                        )
                    } else {
                        // redirect url
                        view.loadUrl(urlLoading)
                    }

                    // then it is not handled by default action
                    return true
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d(TAG, "onPageStarted: $url")

                    // gone progress bar
                    ll_progress_bar.visibility = View.GONE

                    // Matches only when user_id is the first query parameter. The text after
                    // "user_id=" is cut at the next "&" and trimmed. For example,
                    // "/home.php?user_id=42&x=1" splits into ["/home.php?", "42&x=1"], giving
                    // "42", which is stored under key userId.
                    if (url.indexOf("?user_id=") != -1) {
                        val userIdParts = url.split(Regex("user_id=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val userId = userIdParts[1].substringBefore("&").trim { it <= ' ' }
                        Log.d(TAG, "onPageStarted userId: $userId")

                        val sharedPrefs =
                            PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        val editor = sharedPrefs.edit()
                        editor.putString("userId", userId)
                        editor.apply()
                    }

                    // Any URL containing logout.php writes "0" under key user_id, the key that
                    // onPageFinished also fills.
                    if (url.indexOf("logout.php") != -1) {
                        val sharedPrefs =
                            PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        val editor = sharedPrefs.edit()
                        editor.putString("user_id", "0")
                        editor.apply()
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "onPageFinished: $url")

                    // gone progress bar
                    ll_progress_bar.visibility = View.GONE


                    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    val editor = sharedPrefs.edit()

                    try {
                        // Takes the text after the first "?" and splits it on "&". A URL with no
                        // "?" throws here, and the catch skips every write. Each whole "key=value"
                        // segment is stored, so "?id_app=3&user_id=42" saves id_app as "id_app=3"
                        // and user_id as "user_id=42". Matching is by substring, and a later match
                        // for the same key overwrites an earlier one.
                        val urlList: List<String> = url.split("?")[1].split("&")
                        Log.d(TAG, "urlList.size: ${urlList.size}")
                        for (parameter in urlList) {
                            if (parameter.indexOf("id_app") != -1) {
                                Log.d(TAG, "id_app: $parameter")
                                editor.putString("id_app", parameter)
                            }
                            if (parameter.indexOf("user_id") != -1) {
                                Log.d(TAG, "user_id: $parameter")
                                editor.putString("user_id", parameter)
                            }
                            if (parameter.indexOf("user_status") != -1) {
                                Log.d(TAG, "user_status: $parameter")
                                editor.putString("user_status", parameter)
                            }
                        }
                        // Reached only if parsing succeeded; on an exception the local editor's
                        // pending edits are dropped.
                        editor.apply()
                    } catch (e: Exception) {
                        Log.d(TAG, "${e.localizedMessage}")
                    }
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
                // Returning true promises that filePath will receive a value later, which
                // onActivityResult does once the chooser returns with INPUT_FILE_REQUEST_CODE.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePath: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
                ): Boolean {
                    // Cancel any pending chooser request before starting a new one
                    if (this@MainActivity.filePathCallback != null) {
                        // Answers the older pending request with null before replacing it, so that
                        // request does not hang.
                        this@MainActivity.filePathCallback!!.onReceiveValue(null)
                    }
                    this@MainActivity.filePathCallback = filePath

                    var takePictureIntent: Intent?

                    // Set up the intent to get an existing image
                    val fileSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    fileSelectionIntent.type = "image/*"

                    // Set up the intent for the camera
                    takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Create a file to store the image
                    var imageFile: File? = null
                    // The camera is offered only if some app can handle capture and the temp file
                    // is created. If createImageFile throws, imageFile stays null and the camera
                    // intent is dropped.
                    if (takePictureIntent.resolveActivity(this@MainActivity.packageManager) != null) {
                        try {
                            imageFile = this@MainActivity.createImageFile()
                            takePictureIntent.putExtra(
                                "PhotoPath",
                                this@MainActivity.cameraPhotoPath
                            )
                        } catch (ex: IOException) {
                            Log.e(this@MainActivity.TAG, "Unable to create Image File", ex)
                        }

                        // Continue only if the file was successfully created
                        if (imageFile != null) {
                            // Saved before the chooser starts so onActivityResult can use it when
                            // the capture returns no data.
                            this@MainActivity.cameraPhotoPath = "file:" + imageFile.absolutePath
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(imageFile)
                            )
                        } else {
                            takePictureIntent = null
                        }
                    }

                    // Camera intent offered next to the image selection, if available
                    val initialIntents: Array<Intent>
                    if (takePictureIntent != null) {
                        // Placed in EXTRA_INITIAL_INTENTS so the camera appears beside the gallery
                        // picker; otherwise the list is empty and only GET_CONTENT is offered.
                        initialIntents = arrayOf(takePictureIntent)
                    } else {
                        initialIntents = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    chooserIntent.putExtra(
                        Intent.EXTRA_INTENT,
                        fileSelectionIntent
                    )
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)

                    // On select image call onActivityResult method of activity
                    this@MainActivity.startActivityForResult(
                        chooserIntent,
                        INPUT_FILE_REQUEST_CODE
                    )
                    return true
                }
            }
        }
    }

    /**
     * Builds the name "JPEG_<yyyyMMdd_HHmmss>_" in the default locale. createTempFile adds
     * generated characters and ".jpg" and creates the file in the public Pictures directory,
     * throwing IOException if that fails.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        Log.d(TAG, "createImageFile")
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
    }

    /**
     * The dialog is cancelable, so dismissing it without Yes does not retry. Yes runs showWebView
     * again, which re-checks connectivity, reloads the start URL and installs fresh clients, or
     * shows this alert again.
     */
    private fun showAlert(header: String?, message: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(header)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Yes"
        ) { dialog, which ->
            dialog.cancel()
            showWebView()
        }
        builder.create().show()
    }

    override fun onBackPressed() {
        // Walks back through the WebView's history first and leaves the activity only when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
