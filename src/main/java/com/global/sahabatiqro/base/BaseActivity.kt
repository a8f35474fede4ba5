/*
 * Gives every activity that extends it a process-wide handler for uncaught exceptions, which logs
 * the error and then ends the process with exit status 1.
 */
package com.global.sahabatiqro.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            Log.e("SetBud Error" + Thread.currentThread().stackTrace[2], throwable.localizedMessage, throwable)
            System.exit(1) // kill off the crashed app
        }
    }
}
