package com.brametra.wanflow.singbox

import android.net.VpnService
import java.lang.ref.WeakReference

/**
 * Keeps the running VpnService so sockets can be protected from the VPN through it. Held weakly,
 * so a destroyed service is not kept alive.
 */
object ProtectHelper {
    @Volatile
    private var serviceRef: WeakReference<VpnService>? = null

    fun setVpnService(service: VpnService?) {
        serviceRef = service?.let { WeakReference(it) }
    }
}
