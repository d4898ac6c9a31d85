/*
 * Tracks the system's default internet network and reports its interface name and index to a
 * libbox InterfaceUpdateListener. start() seeds defaultNetwork from the active network and
 * registers a callback whose onAvailable and onLost update it. Each change goes through
 * checkDefaultInterfaceUpdate, which reads the link properties and then looks up the interface
 * index on an IO coroutine before notifying the listener. setListener replays the current network,
 * so a listener attached after start() still gets a report. Reports made while no listener is set
 * are dropped, not queued.
 */
package com.brametra.wanflow.singbox

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.brametra.wanflow.GlobalApplication
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DefaultNetworkMonitor {
    private const val TAG = "DefaultNetworkMonitor"

    /**
     * Fetched on first use; the !! throws if the service lookup returns null.
     */
    private val connectivityManager by lazy {
        GlobalApplication.application.getSystemService(ConnectivityManager::class.java)!!
    }

    /**
     * Written on the network callback thread and read by the IO coroutine that checks whether its
     * network is still current.
     */
    @Volatile
    var defaultNetwork: Network? = null
    private var listener: InterfaceUpdateListener? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        Log.i(TAG, "启动网络监控")

        // Seeded so the report at the end of start() has a network before any callback arrives.
        defaultNetwork = connectivityManager.activeNetwork

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "网络可用: $network")
                defaultNetwork = network
                checkDefaultInterfaceUpdate(network)
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "网络丢失: $network")
                // Only the tracked network clears the state; losing a network that was already
                // replaced changes nothing.
                if (defaultNetwork == network) {
                    defaultNetwork = null
                    checkDefaultInterfaceUpdate(null)
                }
            }
        }

        // A request, unlike a listen, is told only of the one network that best satisfies it: the
        // default, not every network with internet.
        connectivityManager.requestNetwork(request, callback!!)
        // May repeat the report that onAvailable makes for the same network.
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    fun stop() {
        Log.i(TAG, "停止网络监控")
        // A second call finds callback null and does nothing.
        callback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            callback = null
        }
    }

    /**
     * Passing null stops reports, because checkDefaultInterfaceUpdate returns early while no
     * listener is set.
     */
    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    private fun checkDefaultInterfaceUpdate(newNetwork: Network?) {
        Log.i(TAG, "checkDefaultInterfaceUpdate called with network: $newNetwork")

        val listener = this.listener
        if (listener == null) {
            Log.w(TAG, "No listener set, skipping interface update")
            return
        }

        // A null network means there is no default, and the else branch reports an empty name with
        // index -1.
        if (newNetwork != null) {
            val linkProperties = connectivityManager.getLinkProperties(newNetwork)
            if (linkProperties == null) {
                Log.e(TAG, "Failed to get link properties for network: $newNetwork")
                return
            }

            val interfaceName = linkProperties.interfaceName
            if (interfaceName == null) {
                Log.e(TAG, "Interface name is null for network: $newNetwork")
                return
            }

            Log.i(TAG, "更新默认接口: $interfaceName")
            // Runs off the calling thread because the retries below sleep.
            GlobalScope.launch(Dispatchers.IO) {
                // Look up the interface index, waiting briefly after a failed lookup
                repeat(10) {
                    try {
                        val networkInterface = NetworkInterface.getByName(interfaceName)
                        if (networkInterface != null) {
                            // A network lost or replaced meanwhile is no longer reported.
                            if (defaultNetwork != newNetwork) return@launch
                            val index = networkInterface.index
                            Log.i(TAG, "接口索引: $index")
                            listener.updateDefaultInterface(interfaceName, index, false, false)
                            return@launch
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "获取网络接口失败，重试 $it", e)
                    }
                    // Also reached after an exception, so failed lookups are retried too.
                    Thread.sleep(100)
                }
            }
        } else {
            Log.i(TAG, "清除默认接口")
            listener.updateDefaultInterface("", -1, false, false)
        }
    }
}
