package com.teltavel.modpixelmon

import android.content.Context
import android.net.ConnectivityManager

object NetworkConnectionChecker {

    /**
     * True when the device reports an active network that is connected.
     */
    fun isConnectedToNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
