/*
 * Runs a sing-box core inside an Android VPN service. onStartCommand either starts the core or
 * tears it down, and the core works through this same object as its platform interface: it opens
 * the TUN device, protects its own sockets, looks up which app owns a connection and lists the
 * device's network interfaces. A traffic monitor starts with the VPN, and a Timer posts traffic
 * deltas to a backend every five minutes. A final disconnect report is sent on stop.
 * previousTxBytes and previousRxBytes are the baseline that the periodic report and the final
 * report both use, so each report carries only the bytes counted since the one before.
 */
package com.brametra.wanflow.singbox

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.SingBoxTrafficMonitor
import com.brametra.wanflow.utils.SingBoxTrafficMonitor.Companion.formatBytes
import com.brametra.wanflow.utils.SingBoxTrafficMonitor.Companion.formatSpeed
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import java.io.OutputStreamWriter
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.launch

/**
 * This instance is both the VpnService and the platform interface handed to the core, so
 * protect(), Builder and getSystemService calls from the callbacks all run against the service
 * itself.
 */
class SingBoxVpnService : VpnService(), com.brametra.wanflow.singbox.PlatformInterfaceWrapper {
    /**
     * Holds the descriptor returned by the last establish(). openTun closes any earlier one before
     * replacing it, and stopVPN closes it on its worker thread once the core has stopped. Only the
     * int fd is passed to the core, so closing this object invalidates that number.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Assigned only in onCreate, which logs and swallows a constructor failure, leaving this
     * property unassigned.
     */
    private lateinit var service: SingBoxService

    // 流量监控
    private val trafficMonitor = SingBoxTrafficMonitor { status ->
        // 保存最新的 StatusMessage
        latestStatus = status
    }
    /**
     * Created by startTrafficReportTimer, then cancelled and set to null by stopTrafficMonitoring.
     */
    private var trafficReportTimer: java.util.Timer? = null
    private var sessionStartTime: java.util.Date = java.util.Date()
    /**
     * A fresh random UUID is stored here on each monitoring start, and every report sent during
     * that run carries it under the session key.
     */
    private var reportSession: String = ""

    // 上次上报时的累计流量（用于计算增量）
    private var previousTxBytes: Long = 0
    /**
     * Baseline of the cumulative counters. It is set when monitoring starts and advanced by each
     * periodic report. Example: a baseline of 1000 and a current tx of 4000 give a reported delta
     * of 3000 and a new baseline of 4000.
     */
    private var previousRxBytes: Long = 0

    // 停止标志，防止重复停止
    @Volatile
    private var isStopping = false

    companion object {
        private const val TAG = "SingBoxVpnService"

        // 静态字段存储 Sing-box 流量监控回调的最新状态
        @Volatile
        var latestStatus: StatusMessage? = null
            private set
    }

    /**
     * ProtectHelper is given this instance before SingBoxService is built. The same object is
     * passed as both constructor arguments.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SingBoxVpnService onCreate() called")
        com.brametra.wanflow.utils.LogUtils.writeLog("SingBoxVpnService 创建成功", com.brametra.wanflow.utils.LogUtils.LogType.INFO)

        try {
            Log.i(TAG, "初始化 SingBoxService")
            com.brametra.wanflow.singbox.ProtectHelper.setVpnService(this)
            service = SingBoxService(this, this)
            Log.i(TAG, "SingBoxService 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "onCreate 中出现异常", e)
            com.brametra.wanflow.utils.LogUtils.writeLog("SingBoxVpnService onCreate 异常: ${e.message}", com.brametra.wanflow.utils.LogUtils.LogType.ERROR)
        }
    }

    /**
     * Any intent other than STOP_VPN starts the VPN, and that includes the null intent a sticky
     * restart delivers. START_STICKY asks the system to recreate the service if it is killed.
     * STOP_VPN returns START_NOT_STICKY so a stopped VPN is not brought back.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand called, action: ${intent?.action}")
        com.brametra.wanflow.utils.LogUtils.writeLog("SingBoxVpnService onStartCommand 调用", com.brametra.wanflow.utils.LogUtils.LogType.INFO)
        try {
            if (intent?.action == "STOP_VPN") {
                Log.i(TAG, "接收到停止 VPN 命令")
                stopVPN()
                // 返回 START_NOT_STICKY，防止系统重新创建服务
                return Service.START_NOT_STICKY
            }

            Log.i(TAG, "准备启动 VPN")
            startVPN()
            return Service.START_STICKY
        } catch (e: Exception) {
            Log.e(TAG, "onStartCommand 中出现异常", e)
            com.brametra.wanflow.utils.LogUtils.writeLog("onStartCommand 异常: ${e.message}", com.brametra.wanflow.utils.LogUtils.LogType.ERROR)
            e.printStackTrace()
            return Service.START_NOT_STICKY
        }
    }

    /**
     * The order of steps is: core start, running flag, traffic monitoring, then the rate limit. If
     * service.start throws, none of the later steps run. The running flag is forced back to false
     * and the service stops itself.
     */
    private fun startVPN() {
        Log.i(TAG, "startVPN() 方法开始")
        // A start after a stop on this instance lets the next stop, destroy or revoke run again.
        isStopping = false
        try {
            // 第一步：尝试调试网络接口
            TestNetworkInterface.logAvailableInterfaces(this)

            com.brametra.wanflow.utils.LogUtils.writeLog("Starting SingBox VPN", com.brametra.wanflow.utils.LogUtils.LogType.INFO)

            // 获取版本信息
            try {
                val version = Libbox.version()
                Log.i(TAG, "sing-box 版本: $version")
                com.brametra.wanflow.utils.LogUtils.writeLog("sing-box version: $version", com.brametra.wanflow.utils.LogUtils.LogType.INFO)
            } catch (e: Exception) {
                Log.w(TAG, "获取 sing-box 版本失败: ${e.message}")
            }

            // 直接启动 SingBoxService
            Log.i(TAG, "调用 service.start()")
            service.start()

            // 设置 VPN 运行状态
            com.brametra.wanflow.utils.VpnStateManager.setVpnRunning(true)

            // 启动流量监控
            startTrafficMonitoring()

            // 应用用户限速配置
            com.brametra.wanflow.utils.ClashRateLimiter.applyUserRateLimit()

            Log.i(TAG, "service.start() 调用完成")
        } catch (e: Exception) {
            Log.e(TAG, "startVPN 中出现异常", e)
            com.brametra.wanflow.utils.LogUtils.writeLog("Failed to start VPN: ${e.message}", com.brametra.wanflow.utils.LogUtils.LogType.ERROR)
            e.printStackTrace()
            // 发生异常，重置状态
            com.brametra.wanflow.utils.VpnStateManager.setVpnRunning(false)
            stopSelf()
        }
    }

    /**
     * Stops only once per start. isStopping is set here and cleared only by startVPN, so a later
     * onDestroy or onRevoke after STOP_VPN returns at the guard. Monitoring stops first so that the
     * disconnect report uses the final counters. The core is then stopped off the main thread
     * because stopBlocking blocks. The TUN descriptor is closed only after the core has stopped,
     * and stopSelf runs last.
     */
    private fun stopVPN() {
        // 防止重复调用
        if (isStopping) {
            Log.i(TAG, "stopVPN 已在进行中，忽略重复调用")
            return
        }
        isStopping = true

        com.brametra.wanflow.utils.LogUtils.writeLog("Stopping SingBox VPN", com.brametra.wanflow.utils.LogUtils.LogType.INFO)

        // 停止流量监控
        stopTrafficMonitoring()

        // 设置 VPN 状态为未运行
        com.brametra.wanflow.utils.VpnStateManager.setVpnRunning(false)

        // 在后台线程中同步停止 SingBoxService
        Thread {
            // 同步停止 SingBoxService，确保完全停止后再继续
            try {
                // A stopBlocking failure is only logged. The descriptor is still closed and
                // stopSelf still runs afterwards.
                service.stopBlocking()
                Log.i(TAG, "sing-box 内核已停止")
            } catch (e: Exception) {
                Log.w(TAG, "停止内核异常: ${e.message}")
            }

            // 关闭 TUN 接口
            try {
                tunInterface?.close()
                Log.i(TAG, "已关闭 TUN 描述符")
            } catch (e: Exception) {
                Log.w(TAG, "关闭 TUN 描述符失败: ${e.message}")
            }
            // Cleared so that nothing later refers to the closed descriptor. openTun's close of a
            // previous interface then has nothing to act on.
            tunInterface = null

            // 停止服务
            stopSelf()
        }.start()
    }

    /**
     * super.onBind returns a binder only for the system's VpnService.SERVICE_INTERFACE action. Any
     * other bind falls through to SingBoxService's binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        // VpnService 自带 onBind 实现（用于绑定 VPN 控制接口）
        // 如果系统绑定，返回 VpnService 的实现；否则返回我们的 SingBoxService binder
        return super.onBind(intent) ?: service.onBind()
    }

    /**
     * stopVPN only launches the background shutdown, so super.onDestroy returns before the core
     * has finished stopping.
     */
    override fun onDestroy() {
        com.brametra.wanflow.utils.LogUtils.writeLog("SingBoxVpnService destroyed", com.brametra.wanflow.utils.LogUtils.LogType.INFO)
        stopVPN()
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is withdrawn, for instance when another app's VPN
     * takes over. Teardown is the same as for STOP_VPN.
     */
    override fun onRevoke() {
        com.brametra.wanflow.utils.LogUtils.writeLog("VPN permission revoked", com.brametra.wanflow.utils.LogUtils.LogType.INFO)
        stopVPN()
        super.onRevoke()
    }

    // PlatformInterfaceWrapper 实现
    override fun autoDetectInterfaceControl(fd: Int) {
        Log.i(TAG, "autoDetectInterfaceControl 被调用, fd=$fd")
        try {
            // protect() exempts this socket from the VPN's routing, so the core's own outbound
            // connections do not re-enter the TUN. A false result or an exception is only logged,
            // and the core is not told.
            val result = protect(fd)
            Log.i(TAG, "protect($fd) 结果: $result")
            if (!result) {
                Log.e(TAG, "protect() 失败，fd=$fd")
            }
        } catch (e: Exception) {
            Log.e(TAG, "protect() 抛出异常", e)
        }
    }

    /**
     * Builds the VPN interface from the core's TunOptions and returns the raw descriptor number.
     * It returns -1 when consent is missing or when establish fails. A non-null prepare() result
     * means the user has not granted VPN permission. Addresses are always added, but DNS, routes
     * and app filters are applied only when autoRoute is true.
     */
    override fun openTun(options: TunOptions): Int {
        Log.i(TAG, "🔧 [关键] openTun() 被调用 - Sing-box 正在请求创建 TUN 接口")

        if (prepare(this) != null) {
            Log.e(TAG, "VPN 权限未授予")
            com.brametra.wanflow.utils.LogUtils.writeLog("VPN permission not granted", com.brametra.wanflow.utils.LogUtils.LogType.ERROR)
            return -1
        }

        Log.i(TAG, "TUN 配置: MTU=${options.mtu}")

        // The session name is the label the system shows for this VPN. The MTU comes straight from
        // the core.
        val builder = Builder()
            .setSession("SingBox-WanFlow")
            .setMtu(options.mtu)

        // setUnderlyingNetworks(null) 表示使用系统默认网络
        // 必须在 establish() 之前调用
        builder.setUnderlyingNetworks(null)
        Log.i(TAG, "设置 setUnderlyingNetworks(null) - 阻止应用绕过 VPN")

        // 标记为非计量网络
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29, so older systems keep the builder's default
            // metering.
            builder.setMetered(false)
            Log.i(TAG, "设置 setMetered(false) - 标记为非计量网络")
        }

        options.inet4Address?.let { iterator ->
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                Log.i(TAG, "添加 IPv4 地址: ${prefix.address()}/${prefix.prefix()}")
                // Every address the core lists is added. A TUN with no IPv4 and no IPv6 address
                // makes establish() fail, which then ends in the -1 path below.
                builder.addAddress(prefix.address(), prefix.prefix())
            }
        }

        options.inet6Address?.let { iterator ->
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                Log.i(TAG, "添加 IPv6 地址: ${prefix.address()}/${prefix.prefix()}")
                builder.addAddress(prefix.address(), prefix.prefix())
            }
        }

        // 设置 DNS 和路由
        if (options.autoRoute) {
            // 添加由内核下发的 DNS 服务器
            builder.addDnsServer(options.dnsServerAddress.value)
            Log.i(TAG, "✅ 设置 VPN DNS: ${options.dnsServerAddress.value}（内核下发）")

            // Android 13+ 使用新的路由API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var hasIpv4Route = false
                var hasIpv6Route = false

                options.inet4RouteAddress?.let { iterator ->
                    if (iterator.hasNext()) {
                        hasIpv4Route = true
                        while (iterator.hasNext()) {
                            val prefix = iterator.next()
                            builder.addRoute(prefix.address(), prefix.prefix())
                        }
                    }
                }

                options.inet6RouteAddress?.let { iterator ->
                    if (iterator.hasNext()) {
                        hasIpv6Route = true
                        while (iterator.hasNext()) {
                            val prefix = iterator.next()
                            builder.addRoute(prefix.address(), prefix.prefix())
                        }
                    }
                }

                // 如果没有配置任何路由，添加默认路由（捕获所有流量）
                if (!hasIpv4Route) {
                    // Prefix length 0 matches every IPv4 address, so all IPv4 traffic is routed
                    // into the TUN.
                    builder.addRoute("0.0.0.0", 0)
                }
                if (!hasIpv6Route) {
                    // 检查是否有 IPv6 地址
                    options.inet6Address?.let { iterator ->
                        if (iterator.hasNext()) {
                            builder.addRoute("::", 0)
                        }
                    }
                }
            } else {
                // 旧版本Android，添加默认路由
                builder.addRoute("0.0.0.0", 0)
                // Below API 33 the core's route lists are not read at all. IPv4 always gets the
                // catch-all route, and IPv6 gets ::/0 only when some IPv6 address was supplied.
                options.inet6Address?.let { iterator ->
                    if (iterator.hasNext()) {
                        builder.addRoute("::", 0)
                    }
                }
            }

            // 配置应用过滤
            val includePackage = options.includePackage
            val excludePackage = options.excludePackage

            // 检查是否有包过滤配置
            val hasIncludeFilter = includePackage?.hasNext() == true
            val hasExcludeFilter = excludePackage?.hasNext() == true

            // The include list wins: when it has any entry, the exclude list is never read,
            // because the builder rejects mixing allowed and disallowed apps. Unknown package
            // names are logged and skipped, so the rest of the list still applies. If every listed
            // name is missing, no app is added and the VPN then covers all apps.
            if (hasIncludeFilter) {
                // 白名单模式：只包含特定应用
                includePackage?.let { iterator ->
                    while (iterator.hasNext()) {
                        val packageName = iterator.next()
                        try {
                            builder.addAllowedApplication(packageName)
                        } catch (e: PackageManager.NameNotFoundException) {
                            com.brametra.wanflow.utils.LogUtils.writeLog("Package not found: $packageName", com.brametra.wanflow.utils.LogUtils.LogType.WARNING)
                        }
                    }
                }
            } else if (hasExcludeFilter) {
                // 黑名单模式：排除特定应用
                val excludedPackages = mutableListOf<String>()
                excludePackage?.let { iterator ->
                    while (iterator.hasNext()) {
                        val packageName = iterator.next()
                        excludedPackages.add(packageName)

                        try {
                            builder.addDisallowedApplication(packageName)
                        } catch (e: PackageManager.NameNotFoundException) {
                            com.brametra.wanflow.utils.LogUtils.writeLog("Package not found: $packageName", com.brametra.wanflow.utils.LogUtils.LogType.WARNING)
                        }
                    }
                }

                if (excludedPackages.isNotEmpty()) {
                    Log.w(TAG, "⚠️  已排除 ${excludedPackages.size} 个应用: $excludedPackages")
                }
            } else {
                // 没有包过滤配置 - 所有应用都走代理
                Log.i(TAG, "✅ 无应用过滤 - 所有应用流量都会通过 VPN（包括浏览器）")
            }
        }

        // Any previous TUN is closed before establishing a new one, so at most one descriptor is
        // held. establish() returns null when the app is not prepared, and that null also clears
        // tunInterface and yields -1.
        return try {
            tunInterface?.close()
            val fd = builder.establish().also {
                tunInterface = it
            }?.fd ?: -1

            if (fd > 0) {
                Log.i(TAG, "✅ [成功] TUN 接口创建成功, fd=$fd - 流量应该会进入 Sing-box")
            } else {
                Log.e(TAG, "❌ [失败] TUN 接口 fd 无效: $fd")
            }

            fd
        } catch (e: Exception) {
            Log.e(TAG, "❌ [失败] TUN 接口创建失败", e)
            com.brametra.wanflow.utils.LogUtils.writeLog("Failed to establish VPN: ${e.message}", com.brametra.wanflow.utils.LogUtils.LogType.ERROR)
            -1
        }
    }

    /**
     * Below API 29, or on any lookup or parse error, the UID stays -1 and the package list stays
     * empty. getConnectionOwnerUid also returns -1 when no owner is found. The platform answers it
     * only for the active VPN app.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        var userId = -1
        var packageNames = listOf<String>()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val connectivityManager = getSystemService(ConnectivityManager::class.java)!!
                userId = connectivityManager.getConnectionOwnerUid(
                    ipProtocol,
                    InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
                    InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort)
                )
            }
        } catch (e: Exception) {
            // 忽略异常，使用默认值
        }

        val connectionOwner = ConnectionOwner()
        connectionOwner.setUserId(userId)

        // Several packages can share one UID, so every name for it is passed on. A UID with no
        // packages yields an empty list.
        if (userId >= 0) {
            packageNames = try {
                packageManager.getPackagesForUid(userId)?.toList() ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }

        connectionOwner.setAndroidPackageNames(createStringArray(packageNames))
        return connectionOwner
    }

    /**
     * Lists the interfaces that are up and not loopback, converted to the core's type. It returns
     * null both when none qualify and when enumeration throws, so the core cannot tell those two
     * cases apart.
     */
    override fun getInterfaces(): NetworkInterfaceIterator? {
        Log.i(TAG, "SingBoxVpnService.getInterfaces() 被调用")
        return try {
            val connectivityManager = getSystemService(ConnectivityManager::class.java)
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            val interfaceList = Collections.list(networkInterfaces)

            val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            Log.i(TAG, "Found ${interfaceList.size} network interfaces")

            for (iface in interfaceList) {
                Log.i(TAG, "Processing interface: ${iface.name}")
                // 过滤掉回环接口和未启动的接口
                if (iface.isLoopback || !iface.isUp) {
                    Log.i(TAG, "Skipping ${iface.name}: loopback=${iface.isLoopback}, up=${iface.isUp}")
                    continue
                }

                val libboxInterface = io.nekohasekai.libbox.NetworkInterface()
                libboxInterface.name = iface.name

                // 设置接口索引
                libboxInterface.index = iface.index
                Log.i(TAG, "Interface ${iface.name}: index=${iface.index}")

                // 确定接口类型：0=WiFi, 1=蜂窝, 2=以太网, 3=其他
                libboxInterface.type = when {
                    // The type comes from the name prefix alone. For example, wlan0 gives 0,
                    // rmnet_data0 gives 1, eth0 gives 2 and tun0 gives 3.
                    iface.name.startsWith("wlan") -> 0
                    iface.name.startsWith("rmnet") -> 1
                    iface.name.startsWith("ccmni") -> 1
                    iface.name.startsWith("eth") -> 2
                    else -> 3
                }

                // 设置MTU
                try {
                    // Reading the MTU can throw SocketException. A failure falls back to 1500
                    // instead of dropping the interface.
                    libboxInterface.mtu = iface.mtu
                    Log.i(TAG, "Interface ${iface.name}: mtu=${iface.mtu}")
                } catch (e: Exception) {
                    libboxInterface.mtu = 1500
                    Log.w(TAG, "Failed to get MTU for ${iface.name}, using default 1500")
                }

                // 设置IP地址
                val addresses = iface.interfaceAddresses.map { addr ->
                    if (addr.address is Inet6Address) {
                        // IPv6地址处理
                        val ip = Inet6Address.getByAddress(addr.address.address)
                        "${ip.hostAddress}/${addr.networkPrefixLength}"
                    } else {
                        // IPv4地址处理
                        "${addr.address.hostAddress}/${addr.networkPrefixLength}"
                    }
                }
                Log.i(TAG, "Interface ${iface.name}: addresses=$addresses")
                libboxInterface.addresses = createStringArray(addresses)

                // 设置标志
                var flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                // Down interfaces were skipped above, so IFF_UP and IFF_RUNNING are set for every
                // listed interface without a further check.
                if (iface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (iface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                libboxInterface.flags = flags

                // 设置计费状态
                libboxInterface.metered = !iface.name.startsWith("wlan")

                // At this point metered is true for every name not starting with wlan, so cellular
                // and eth interfaces alike count as metered.
                result.add(libboxInterface)
                Log.i(TAG, "Added interface: ${iface.name}")
            }

            Log.i(TAG, "Total interfaces added: ${result.size}")
            if (result.isEmpty()) {
                Log.w(TAG, "No valid interfaces found, returning null")
                return null
            } else {
                createInterfaceArray(result)
            }
        } catch (e: Exception) {
            // 获取网络接口失败，返回null
            Log.e(TAG, "获取网络接口失败", e)
            null
        }
    }

    /**
     * Notifications from the core are dropped, so nothing it sends is shown to the user.
     */
    override fun sendNotification(notification: Notification) {
        // 忽略内核发来的通知
    }

    // 辅助方法
    private fun createStringArray(items: List<String>): StringIterator {
        // Wraps the list in the core's one-pass iterator. next() advances a cursor and throws
        // IndexOutOfBoundsException if called past the end. len() always reports the full size,
        // however far iteration has gone.
        return object : StringIterator {
            private val list = items
            private var index = 0

            override fun len(): Int = list.size

            override fun hasNext(): Boolean = index < list.size

            override fun next(): String {
                // hasNext 确保 index < size，直接返回即可
                return list[index++]
            }
        }
    }

    /**
     * The same one-pass cursor as createStringArray, over interfaces and without len().
     */
    private fun createInterfaceArray(items: List<io.nekohasekai.libbox.NetworkInterface>): NetworkInterfaceIterator {
        return object : NetworkInterfaceIterator {
            private val list = items
            private var index = 0

            override fun hasNext(): Boolean = index < list.size

            override fun next(): io.nekohasekai.libbox.NetworkInterface {
                // hasNext 确保 index < size，直接返回即可
                return list[index++]
            }
        }
    }

    /**
     * 启动流量监控
     */
    private fun startTrafficMonitoring() {
        // Order matters here. The baseline is read right after the monitor starts, so the first
        // periodic report counts only traffic since this start, and the timer is created last. A
        // failure at any step is logged and leaves the later steps undone, while the VPN itself
        // keeps running.
        try {
            Log.i(TAG, "启动 Sing-box 流量监控")

            // 生成统一的 session ID（整个服务生命周期保持不变）
            reportSession = java.util.UUID.randomUUID().toString()
            sessionStartTime = java.util.Date()

            // SingBoxTrafficMonitor 使用系统网卡方法统计流量
            Log.i(TAG, "新版 libbox 不使用 BoxService，流量监控使用系统网卡方法")

            // 启动 SingBoxTrafficMonitor
            trafficMonitor.start()

            // 初始化流量基准值
            val (initialTx, initialRx) = trafficMonitor.getCurrentStats()
            // Example: if the monitor already reads tx 5000 at start, the baseline becomes 5000,
            // and a later reading of 8000 reports 3000.
            previousTxBytes = initialTx
            previousRxBytes = initialRx

            // 启动定时上报器
            startTrafficReportTimer()

            Log.i(TAG, "✅ Sing-box 流量监控已启动")
        } catch (e: Exception) {
            Log.e(TAG, "启动流量监控失败: ${e.message}", e)
        }
    }

    /**
     * 停止流量监控
     */
    private fun stopTrafficMonitoring() {
        // The timer is cancelled before the final counters are read. The delta is then sent as a
        // disconnect report, without moving the baseline.
        try {
            Log.i(TAG, "停止 Sing-box 流量监控")

            // 停止定时上报器
            trafficReportTimer?.cancel()
            trafficReportTimer = null

            // 停止流量监视器
            trafficMonitor.stop()

            // 获取最终累计流量并计算增量
            val (totalTxBytes, totalRxBytes) = trafficMonitor.getCurrentStats()
            // Unlike the periodic report, a counter that went down gives 0 here rather than the
            // raw total. Example: a baseline of 8000 and a final 9500 give 1500, while a final 300
            // gives 0.
            val actualTxDelta = if (totalTxBytes > previousTxBytes) totalTxBytes - previousTxBytes else 0L
            val actualRxDelta = if (totalRxBytes > previousRxBytes) totalRxBytes - previousRxBytes else 0L

            // 发送断开状态上报
            sendStatusReport("disconnect", actualTxDelta, actualRxDelta, "服务停止")

            Log.i(TAG, "✅ Sing-box 流量监控已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止流量监控失败: ${e.message}", e)
        }
    }


    /**
     * 启动定时流量上报器（每5分钟上报一次增量数据）
     */
    private fun startTrafficReportTimer() {
        try {
            // Timer runs its tasks on its own background thread, so reportTrafficUsage runs off
            // the main thread. With fixed-rate scheduling, a run that starts late is followed by
            // quicker runs until the schedule catches up.
            trafficReportTimer = java.util.Timer()
            trafficReportTimer?.scheduleAtFixedRate(object : java.util.TimerTask() {
                override fun run() {
                    reportTrafficUsage()
                }
            }, 5 * 60 * 1000L, 5 * 60 * 1000L) // 延迟5分钟开始，然后每5分钟执行一次
            Log.i(TAG, "✅ 定时上报器已启动，每5分钟上报一次")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动定时上报器失败: ${e.message}", e)
        }
    }

    /**
     * 定期上报流量增量和活跃状态
     * 注意：异常不影响代理正常运行，只记录日志
     *
     * 上报内容：
     * 1. 流量增量统计（从上次上报到本次上报之间的实际流量）
     * 2. 活跃状态心跳
     */
    private fun reportTrafficUsage() {
        // Each run reports the difference from the baseline and then moves the baseline to the
        // current values, so consecutive reports never count the same bytes twice. If a counter
        // fell below the baseline, the whole current value is reported. Example: a baseline of
        // 10000 and a current 2500 report 2500, and the new baseline is 2500.
        try {
            Log.i(TAG, "⏰ 开始执行定期流量上报...")

            // 获取当前累计流量统计
            val (currentTxBytes, currentRxBytes) = trafficMonitor.getCurrentStats()

            // 计算上报周期内的实际流量增量
            val txDelta = if (currentTxBytes >= previousTxBytes) {
                currentTxBytes - previousTxBytes
            } else {
                // 处理计数器重置情况
                currentTxBytes
            }

            val rxDelta = if (currentRxBytes >= previousRxBytes) {
                currentRxBytes - previousRxBytes
            } else {
                // 处理计数器重置情况
                currentRxBytes
            }

            // 更新上次上报值
            previousTxBytes = currentTxBytes
            previousRxBytes = currentRxBytes

            Log.i(TAG, "📊 定期流量统计详情:")
            Log.i(TAG, "   - 本周期上传流量: ${formatBytes(txDelta)}")
            Log.i(TAG, "   - 本周期下载流量: ${formatBytes(rxDelta)}")
            Log.i(TAG, "   - 累计上传流量: ${formatBytes(currentTxBytes)}")
            Log.i(TAG, "   - 累计下载流量: ${formatBytes(currentRxBytes)}")

            // 获取当前速度信息
            val (uploadSpeed, downloadSpeed) = trafficMonitor.getCurrentSpeed()
            Log.i(TAG, "   - 当前上传速度: ${formatSpeed(uploadSpeed)}")
            Log.i(TAG, "   - 当前下载速度: ${formatSpeed(downloadSpeed)}")

            // 获取当前网络类型
            val networkType = getCurrentNetworkType()
            Log.i(TAG, "📡 准备发送定期活跃状态上报 (网络类型: $networkType)")

            // 发送状态上报（包含流量增量和活跃心跳）
            sendStatusReport(
                status = "active",  // 活跃状态
                trafficUp = txDelta,  // 使用增量而非累计值
                trafficDown = rxDelta,
                logs = "SaaS活跃 ($networkType)",
            )
        } catch (e: Exception) {
            // 异常不影响代理正常运行，只记录日志
            Log.e(TAG, "❌ 定期流量上报失败: ${e.message}", e)
        }
    }

    /**
     * 发送状态上报到后端 API
     * @param status 连接状态: "active"(活跃心跳), "disconnect"(断开)
     * @param trafficUp 上传流量(字节)
     * @param trafficDown 下载流量(字节)
     * @param logs 日志/备注信息
     */
    private fun sendStatusReport(status: String, trafficUp: Long, trafficDown: Long, logs: String) {
        // Each call launches a new coroutine on Dispatchers.IO in a fresh scope and returns at
        // once, so the disconnect report sent during stop is not awaited. reportSession and the
        // globals are read when the coroutine runs. Any code other than 200, including other 2xx
        // codes, is logged as a failure, and nothing is retried.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val url = java.net.URL(GlobalVariables.wf_api_report)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // 获取真实内网IP
                val internalIP = getRealInternalIP()

                val json = org.json.JSONObject().apply {
                    put("uid", GlobalVariables.wf_uid)
                    put("uuid", GlobalVariables.wf_uuid)
                    put("session", reportSession)
                    put("status", status)  // 使用传入的状态
                    put("traffic_up", trafficUp)
                    put("traffic_down", trafficDown)
                    put("internal_ip", internalIP)
                    put("device_name", GlobalVariables.wf_devicename)
                    put("saas_id", GlobalVariables.wf_selectSaaSID)
                    put("proxy_id", GlobalVariables.wf_selectServerID)
                    put("logs", "Sing-box: $logs")
                }

                Log.i(TAG, "📤 开始发送状态上报:")
                Log.i(TAG, "   - 状态: $status")
                Log.i(TAG, "   - 上传流量: ${formatBytes(trafficUp)}")
                Log.i(TAG, "   - 下载流量: ${formatBytes(trafficDown)}")

                // The body is the JSON text of the object above. Both timeouts are 10 seconds, so
                // the responseCode read below waits at most that long for the server.
                OutputStreamWriter(conn.outputStream).apply {
                    write(json.toString())
                    flush()
                    close()
                }

                val code = conn.responseCode
                if (code == 200) {
                    Log.i(TAG, "✅ 状态上报成功: $status (HTTP $code)")
                } else {
                    Log.w(TAG, "❌ 状态上报失败: $status (HTTP $code)")
                }

            } catch (e: Exception) {
                Log.e(TAG, "发送状态上报失败: ${e.message}", e)
            }
        }
    }

    /**
     * 获取当前真实的内网IP地址
     */
    private fun getRealInternalIP(): String {
        // Returns the first non-loopback address whose text has no colon, which is the first IPv4
        // address in enumeration order. Interfaces are not filtered by state or type. It falls
        // back to the fixed string when none is found or when enumeration throws.
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addresses = iface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (!addr.isLoopbackAddress && addr is InetAddress) {
                        val hostAddress = addr.hostAddress
                        // 返回IPv4地址
                        if (hostAddress != null && !hostAddress.contains(":")) {
                            return hostAddress
                        }
                    }
                }
            }
            "10.0.0.2"  // 默认IP
        } catch (e: Exception) {
            Log.w(TAG, "获取内网IP失败: ${e.message}")
            "10.0.0.2"
        }
    }

    /**
     * 获取当前网络类型
     * @return 网络类型字符串：WiFi、移动网络、以太网、unknown
     */
    private fun getCurrentNetworkType(): String {
        // Transports are checked in the order WiFi, cellular, ethernet, so a network with several
        // transports reports the first match. A missing active network, missing capabilities or
        // any exception gives unknown.
        return try {
            val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return "unknown"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"

            when {
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                else -> "unknown"
            }
        } catch (e: Exception) {
            Log.w(TAG, "获取网络类型失败: ${e.message}")
            "unknown"
        }
    }

    /**
     * 检测 Sing-box 配置中的 FINAL 规则 outbound tag
     * 从配置文件读取最后一条路由规则作为兜底规则
     */
    private fun detectFinalOutbound(): String {
        // Reads filesDir/singbox/config.json and returns the outbound of the last entry in
        // route.rules. Example: rules [{outbound: direct}, {outbound: proxy}] give proxy. A
        // missing file, route or rules, an empty rules array, a missing outbound, a parse error,
        // or a last entry that is not an object all give MainProxy.
        return try {
            Log.i(TAG, "开始检测 FINAL 规则（从 Sing-box 配置）...")

            val configFile = java.io.File(filesDir, "singbox/config.json")
            if (!configFile.exists()) {
                Log.w(TAG, "Sing-box 配置文件不存在，默认使用 MainProxy")
                return "MainProxy"
            }

            val json = org.json.JSONObject(configFile.readText())
            val route = json.optJSONObject("route")

            if (route == null) {
                Log.w(TAG, "未找到 route 配置，默认使用 MainProxy")
                return "MainProxy"
            }

            val rules = route.optJSONArray("rules")

            if (rules == null || rules.length() == 0) {
                Log.w(TAG, "未找到 rules 配置，默认使用 MainProxy")
                return "MainProxy"
            }

            // 获取最后一条规则（FINAL 兜底规则）
            val lastRule = rules.getJSONObject(rules.length() - 1)
            val outbound = lastRule.optString("outbound", "")

            if (outbound.isNotEmpty()) {
                Log.i(TAG, "✅ 检测到 FINAL 规则: $outbound")
                outbound
            } else {
                Log.w(TAG, "FINAL 规则没有 outbound 字段，默认使用 MainProxy")
                "MainProxy"
            }

        } catch (e: Exception) {
            Log.e(TAG, "检测 FINAL 规则失败: ${e.message}", e)
            "MainProxy"
        }
    }
}
