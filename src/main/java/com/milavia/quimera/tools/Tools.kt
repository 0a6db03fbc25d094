/*
 * Gives device values: an IPv4 address from the network interfaces, the active network's transport
 * from ConnectivityManager, and the install referrer from Google Play's referrer service. The
 * referrer service's callback is turned into a suspend call. getConnectionType and
 * fetchReferrerUrl read SDKConfig.context, so they need SDK.start to have set it first.
 */
package com.milavia.quimera.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.milavia.quimera.SDKConfig
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Device values for privateDict.
 */
internal object Tools {

    /** This device's first non-loopback IPv4 address. */
    fun getCurrentIP(): String? = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress

    /** The active network's transport: wifi, mobile, ethernet, other, or none. */
    fun getConnectionType(): String {
        val manager = SDKConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetwork is null and so are its capabilities, which gives
        // "none".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // The checks run in order, so a network that reports both wifi and cellular transports
        // reads as "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /** The install referrer url from Google Play, or "" when it can't be had. */
    suspend fun fetchReferrerUrl(): String = suspendCoroutine { continuation ->
        val client = InstallReferrerClient.newBuilder(SDKConfig.context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Any response code other than OK, such as an unavailable service, gives "".
                val url = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                    client.installReferrer.installReferrer else ""
                // The connection is closed before the caller resumes, on both outcomes.
                client.endConnection()
                continuation.resume(url)
            }

            // Only onInstallReferrerSetupFinished resumes the caller; a disconnect does nothing.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }
}
