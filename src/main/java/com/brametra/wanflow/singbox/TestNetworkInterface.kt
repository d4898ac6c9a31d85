/*
 * Writes the active network, its interface name and each network interface with its addresses to
 * logcat at info level, and turns any exception into a single warning line.
 */
package com.brametra.wanflow.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.net.NetworkInterface
import java.util.Collections

/**
 * 调试用：把设备上的网络接口写进 logcat。只记日志，从不抛异常。
 */
object TestNetworkInterface {
    private const val TAG = "TestNetworkInterface"

    fun logAvailableInterfaces(context: Context) {
        try {
            // getSystemService may return null, so each later step uses safe calls and logs null
            // instead of failing.
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            val activeNetwork = connectivityManager?.activeNetwork
            val defaultName = activeNetwork?.let { connectivityManager.getLinkProperties(it)?.interfaceName }
            Log.i(TAG, "默认网络: $activeNetwork, 接口: $defaultName")

            // A null enumeration becomes an empty list, and the count line then reads 0.
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            Log.i(TAG, "共 ${interfaces.size} 个网络接口")
            for (iface in interfaces) {
                val addresses = iface.interfaceAddresses.map { "${it.address?.hostAddress}/${it.networkPrefixLength}" }
                Log.i(TAG, "接口 ${iface.name}: index=${iface.index}, up=${iface.isUp}, " +
                    "loopback=${iface.isLoopback}, virtual=${iface.isVirtual}, addresses=$addresses")
            }
        } catch (e: Exception) {
            Log.w(TAG, "列出网络接口失败: ${e.message}")
        }
    }
}
