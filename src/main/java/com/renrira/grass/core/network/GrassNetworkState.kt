package com.renrira.grass.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object GrassNetworkState {
    private val mutableShowOffline = MutableStateFlow(false)
    val showOffline = mutableShowOffline.asStateFlow()

    fun isConnected(context: Context): Boolean {
        // A missing service, no active network or no capabilities each yield false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Raises the offline flag when disconnected but never clears it; only dismissOffline does, so
     * observers keep seeing true until the UI dismisses it.
     */
    fun requireConnection(context: Context): Boolean {
        val connected = isConnected(context)
        if (!connected) {
            mutableShowOffline.value = true
        }
        return connected
    }

    fun dismissOffline() {
        mutableShowOffline.value = false
    }
}
