package com.brametra.wanflow.singbox

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.PlatformInterface

/**
 * PlatformInterface with default bodies for the methods SingBoxVpnService does not override.
 * DNS lookups go to LocalResolver, and the default-interface monitor hands the core's listener to
 * DefaultNetworkMonitor (which SingBoxService starts and stops).
 */
interface PlatformInterfaceWrapper : PlatformInterface {

    /** SingBoxVpnService protects sockets itself in autoDetectInterfaceControl. */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun localDNSTransport(): LocalDNSTransport = LocalResolver

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
    }
}
