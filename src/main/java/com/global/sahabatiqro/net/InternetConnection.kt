/*
 * Reports whether the connectivity service has an active network that is connected; having no
 * active network counts as offline.
 */
package com.global.sahabatiqro.net

import android.content.Context
import android.net.ConnectivityManager

object InternetConnection {
    fun check(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
