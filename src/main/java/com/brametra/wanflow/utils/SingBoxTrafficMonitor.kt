/*
 * Reports cumulative upload and download byte counts for a sing-box tunnel, and per-second speeds
 * derived from them. The main source is the latest StatusMessage pushed through a libbox
 * CommandClient, which a background thread connects with retries. The fallback parses the first
 * tun interface line in /proc/net/dev. start records a baseline and launches the connection,
 * getCurrentSpeed samples getCurrentStats and divides by elapsed time, stop tears the client down,
 * and reset clears counters and re-enables the API path. The useSingBoxApi flag is written by both
 * the caller and the connect thread, and once false it stays false until reset.
 */
package com.brametra.wanflow.utils

import android.util.Log
import go.Seq
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.io.File

/**
 * Sing-box 核心流量监控实现
 * 
 * 通过 Sing-box Command API 或系统网卡数据获取实时流量统计
 * 
 * 获取方式（按优先级）：
 * 1. Sing-box API (CommandClient 状态订阅) - 可获取累计字节数
 * 2. /proc/net/dev 系统网卡数据 - 降级方案，读取TUN设备流量累计值
 */
class SingBoxTrafficMonitor(
    private val statusUpdateCallback: ((StatusMessage) -> Unit)? = null
) : TrafficMonitor {

    // CommandClient 实例（用于 Sing-box API 通信）
    @Volatile
    private var commandClient: CommandClient? = null
    
    // 上次读取的累计流量
    private var lastUploadBytes: Long = 0
    /**
     * Cumulative byte counts from the previous sample, which getCurrentSpeed subtracts from the
     * next one.
     */
    private var lastDownloadBytes: Long = 0
    /**
     * Milliseconds of the previous sample. Zero means no baseline yet, so the next getCurrentSpeed
     * only records values and computes no speed.
     */
    private var lastUpdateTime: Long = 0
    
    // 当前速度（字节/秒）
    private var currentUploadSpeed: Long = 0
    /**
     * Keeps its last value when a sample has zero elapsed time, so callers get the previous speed
     * rather than zero.
     */
    private var currentDownloadSpeed: Long = 0
    
    /**
     * While false, getCurrentSpeed returns zeros, and reset does not reconnect the client.
     */
    private var isRunning: Boolean = false
    
    // 最新的 StatusMessage
    private var latestStatus: StatusMessage? = null
    
    // 是否尝试使用 Sing-box API（如果失败则降级到系统网卡方法）
    private var useSingBoxApi: Boolean = true
    
    // CommandClientHandler 实现
    private val clientHandler = SingBoxStatusHandler()

    /**
     * Static formatting helpers that use binary 1024 steps and two decimals.
     */
    companion object {
        private const val TAG = "SingBoxTrafficMonitor"

        /**
         * 格式化字节数为可读字符串
         */
        fun formatBytes(bytes: Long): String {
            // For example, 1536 gives "1.50 KB". Negative input falls into the first branch and
            // prints as plain bytes. String.format uses the default locale, so the decimal
            // separator may be a comma.
            return when {
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> String.format("%.2f KB", bytes / 1024.0)
                bytes < 1024 * 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024))
                else -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
            }
        }

        /**
         * 格式化速度为可读字符串
         */
        fun formatSpeed(bytesPerSecond: Long): String {
            // Stops at MB/s, so 5 GiB/s prints as "5120.00 MB/s".
            return when {
                bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
                bytesPerSecond < 1024 * 1024 -> String.format("%.2f KB/s", bytesPerSecond / 1024.0)
                else -> String.format("%.2f MB/s", bytesPerSecond / (1024.0 * 1024))
            }
        }
    }

    /**
     * Returns cumulative totals, not a delta, from whichever source is active. A call can
     * therefore return API totals and the next one /proc totals after a fallback.
     */
    override fun getCurrentStats(): Pair<Long, Long> {
        // 优先尝试 Sing-box API
        if (useSingBoxApi) {
            try {
                val trafficStats = getSingBoxTrafficStats()
                // A zero pair from an arrived StatusMessage switches to the /proc fallback, and the
                // switch stays until reset(). Before the first one arrives only this call uses /proc.
                if (trafficStats.first > 0 || trafficStats.second > 0) {
                    Log.i(TAG, "✅ [API方式] Sing-box API 获取流量 - 上传: ${formatBytes(trafficStats.first)}, 下载: ${formatBytes(trafficStats.second)}")
                    return trafficStats
                } else if (latestStatus != null) {
                    Log.w(TAG, "⚠️ Sing-box API 返回 0 值，降级到系统网卡方法")
                    useSingBoxApi = false
                }
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Sing-box API 调用失败，降级到系统网卡方法: ${e.message}")
                useSingBoxApi = false
            }
        }

        // 降级方案：读取系统TUN设备流量统计（累计值，需要差值计算）
        val trafficStats = getSystemTrafficStats()
        // Logged at info level on every sample, including each getCurrentSpeed call.
        Log.i(TAG, "✅ [网卡方式] 系统 /proc/net/dev 获取流量 - 上传: ${formatBytes(trafficStats.first)}, 下载: ${formatBytes(trafficStats.second)}")
        return trafficStats
    }

    /**
     * Example: the previous sample was 10,000 bytes down, and 2000 ms later the total is 30,000.
     * That gives 20,000 / 2.0 = 10,000 B/s, shown as "9.77 KB/s". Upload is computed the same way.
     */
    override fun getCurrentSpeed(): Pair<Long, Long> {
        if (!isRunning) {
            return Pair(0L, 0L)
        }

        val currentTime = System.currentTimeMillis()
        val (currentUpload, currentDownload) = getCurrentStats()

        // 两种方式返回的都是累计值，通过差值计算速度
        if (lastUpdateTime > 0) {
            // Dividing by 1000.0 keeps fractional seconds, so a 500 ms gap doubles the per-second
            // rate. Two calls in the same millisecond give 0, and the speed update is skipped.
            val timeDiff = (currentTime - lastUpdateTime) / 1000.0 // 转换为秒
            if (timeDiff > 0) {
                // 计算差值：只取正向增量
                val uploadDiff = if (currentUpload >= lastUploadBytes) {
                    currentUpload - lastUploadBytes
                } else {
                    // When the total drops, the whole current value counts as the increment. This
                    // happens when the source switches between API and /proc, or when a counter
                    // restarts. For example, a previous total of 50,000 and a current total of
                    // 8,000 gives a diff of 8,000.
                    currentUpload  // 计数器重置，使用当前值
                }
                val downloadDiff = if (currentDownload >= lastDownloadBytes) {
                    currentDownload - lastDownloadBytes
                } else {
                    currentDownload  // 计数器重置，使用当前值
                }
                
                // toLong truncates, so 999.9 B/s becomes 999.
                currentUploadSpeed = (uploadDiff / timeDiff).toLong()
                currentDownloadSpeed = (downloadDiff / timeDiff).toLong()
                
                Log.d(TAG, "实时速度 - 上传: ${formatSpeed(currentUploadSpeed)}, 下载: ${formatSpeed(currentDownloadSpeed)}")
            }
        }

        // The baseline is advanced even when no speed was computed, so the next call measures from
        // this sample.
        lastUploadBytes = currentUpload
        lastDownloadBytes = currentDownload
        lastUpdateTime = currentTime

        return Pair(currentUploadSpeed, currentDownloadSpeed)
    }

    /**
     * Clearing latestStatus means the next getCurrentStats reads /proc until a new StatusMessage
     * arrives. Setting lastUpdateTime to 0 makes the next getCurrentSpeed only set a baseline.
     */
    override fun reset() {
        Log.i(TAG, "重置流量统计")
        lastUploadBytes = 0
        lastDownloadBytes = 0
        lastUpdateTime = 0
        currentUploadSpeed = 0
        currentDownloadSpeed = 0
        useSingBoxApi = true  // 重置后重新尝试 Sing-box API
        latestStatus = null
        
        if (isRunning) {
            connectCommandClient()
        }
    }

    /**
     * lastUpdateTime and the baseline are set before connecting, so the first getCurrentSpeed
     * already has a reference point. On the first start no StatusMessage exists yet, so that
     * baseline comes from /proc.
     */
    override fun start() {
        Log.i(TAG, "启动 Sing-box 流量监控")
        isRunning = true
        lastUpdateTime = System.currentTimeMillis()
        
        // 初始化基准值
        val (initialUpload, initialDownload) = getCurrentStats()
        lastUploadBytes = initialUpload
        lastDownloadBytes = initialDownload
        
        // 连接 CommandClient 获取实时状态
        connectCommandClient()
    }

    /**
     * Counters and latestStatus are left untouched. The speed reads as zero only because of the
     * isRunning check.
     */
    override fun stop() {
        Log.i(TAG, "停止 Sing-box 流量监控")
        isRunning = false
        disconnectCommandClient()
    }

    override fun isRunning(): Boolean = isRunning
    
    /**
     * 连接 CommandClient 以获取 Sing-box 实时状态
     */
    private fun connectCommandClient() {
        // Disconnecting first keeps a single live client. The identity checks in the retry thread
        // depend on commandClient being replaced here.
        try {
            // 先尝试断开旧连接
            disconnectCommandClient()
            
            Log.i(TAG, "🔄 开始连接 Sing-box CommandClient...")
            
            // 创建命令客户端选项
            val options = CommandClientOptions().apply {
                // 订阅状态命令
                addCommand(1)
                // 设置状态更新间隔（statusInterval 单位为纳秒）
                // 这里设置为 1 秒 (1000ms = 1000000000ns)
                statusInterval = 1000000000L  // 1 秒
            }
            
            // Assigned before the thread starts, so the thread's first identity check sees this
            // client as current.
            val client = CommandClient(clientHandler, options)
            commandClient = client
            
            // 在后台线程中连接
            kotlin.concurrent.thread {
                // 等待 Sing-box 服务启动（最多重试 10 次，每次间隔 150-600ms）
                var connected = false
                // Sleeps grow from 150 ms to 600 ms in 50 ms steps, adding up to 3,750 ms of
                // waiting across the 10 attempts.
                for (i in 1..10) {
                    try {
                        Thread.sleep((100 + i * 50).toLong())  // 线性递增：150ms, 200ms, 250ms...
                    } catch (e: Exception) {
                        // An interrupted sleep abandons the attempt and switches to the /proc
                        // path.
                        Log.w(TAG, "❌ CommandClient 连接异常: ${e.message}，将使用系统网卡方法")
                        useSingBoxApi = false
                        return@thread
                    }
                    // A client replaced by a later connect or released by stop is no longer tried.
                    if (commandClient !== client) return@thread
                    try {
                        // A failed connect is swallowed, and the loop tries again after the next,
                        // longer sleep.
                        client.connect()
                        Log.i(TAG, "✅ CommandClient 连接成功！将使用 Sing-box API 获取流量")
                        connected = true
                        break
                    } catch (e: Exception) {
                        // 连接失败，继续重试
                    }
                }
                
                // Only the thread whose client is still current disables the API and disconnects.
                // This keeps a stale thread from closing a newer client.
                if (!connected && commandClient === client) {
                    Log.w(TAG, "❌ CommandClient 连接失败（重试10次后放弃），将使用系统网卡方法")
                    useSingBoxApi = false
                    disconnectCommandClient()
                }
            }
        } catch (e: Exception) {
            // Reached when building the options or the client throws. The retry thread is never
            // started in that case.
            Log.w(TAG, "❌ 创建 CommandClient 失败: ${e.message}，将使用系统网卡方法")
            useSingBoxApi = false
        }
    }
    
    /**
     * 断开 CommandClient
     */
    private fun disconnectCommandClient() {
        // Disconnect errors of any Throwable type are ignored, so the gomobile reference is still
        // released through Seq.destroyRef.
        commandClient?.let { client ->
            try {
                client.disconnect()
            } catch (e: Throwable) {
                // 忽略断开连接时的异常
            }
            // 释放 refnum
            Seq.destroyRef(client.refnum)
        }
        // Nulling the field makes a second call a no-op. It also signals running retry threads
        // that their client is no longer current.
        commandClient = null
    }
    
    /**
     * CommandClientHandler 实现，处理状态回调
     */
    private inner class SingBoxStatusHandler : CommandClientHandler {
        
        override fun connected() {
            Log.i(TAG, "📡 CommandClient 已连接")
        }
        
        override fun disconnected(message: String?) {
            Log.i(TAG, "📡 CommandClient 已断开: $message")
        }
        
        /**
         * Stores the newest status for getSingBoxTrafficStats and forwards it to the optional
         * callback. Null messages are ignored and leave the previous status in place.
         */
        override fun writeStatus(message: StatusMessage?) {
            message?.let {
                latestStatus = it
                statusUpdateCallback?.invoke(it)
            }
        }
        
        /**
         * Only writeStatus has an effect. These remaining callbacks exist to satisfy
         * CommandClientHandler.
         */
        override fun clearLogs() {
            // 不处理日志清除
        }
        
        override fun initializeClashMode(modeList: StringIterator, currentMode: String) {
            // 不需要处理 Clash 模式
        }
        
        override fun updateClashMode(newMode: String) {
            // 不需要处理 Clash 模式
        }
        
        override fun setDefaultLogLevel(level: Int) {
            // 不需要处理日志级别
        }
        
        override fun writeGroups(message: OutboundGroupIterator?) {
            // 不需要处理出站组
        }
        
        override fun writeLogs(messageList: LogIterator?) {
            // 不需要处理日志
        }
        
        override fun writeConnectionEvents(message: ConnectionEvents?) {
            // 不需要处理连接事件
        }
    }
    
    /**
     * 使用 Sing-box API 获取流量统计
     * 
     * 从最新的 StatusMessage 中获取流量数据
     * 注意：uplinkTotal/downlinkTotal 是累计值，可用于计算差值获得速度
     */
    private fun getSingBoxTrafficStats(): Pair<Long, Long> {
        // latestStatus is read once into a local, so a concurrent writeStatus cannot swap it
        // between the null check and the field reads. The totals are cumulative, not per-interval.
        try {
            val status = latestStatus
            
            // StatusMessage 尚未到达时返回 0
            if (status == null) {
                Log.d(TAG, "StatusMessage 尚未可用")
                return Pair(0L, 0L)
            }
            
            // 只要 status 存在，无论 trafficAvailable 为何，都尝试读取 total，
            // 若仍全为 0，则在 getCurrentStats() 中判定为 API 无流量后再走系统网卡。
            
            // 注意：这里返回的是累计字节数，需要与之前的值比较来计算速度
            val upload = status.uplinkTotal
            val download = status.downlinkTotal
            
            Log.d(TAG, "Sing-box API 流量 - 上传: ${formatBytes(upload)}, 下载: ${formatBytes(download)} (trafficAvailable=${status.trafficAvailable})")
            
            return Pair(upload, download)
        } catch (e: Exception) {
            Log.w(TAG, "Sing-box API 调用异常: ${e.message}")
            return Pair(0L, 0L)
        }
    }

    /**
     * 获取系统网络流量统计
     * 
     * 某些设备上，Sing-box API 可能不可用，此时使用系统方法获取
     */
    private fun getSystemTrafficStats(): Pair<Long, Long> {
        // Both stay zero unless a tun line with at least nine numeric fields is found.
        var upload: Long = 0
        var download: Long = 0
        
        // 通过读取/proc/net/dev获取网络接口统计信息（需要读取累计值）
        val procNetDev = File("/proc/net/dev")

        // A missing file skips parsing entirely, and the method returns zeros.
        if (procNetDev.exists()) {
            try {
                procNetDev.bufferedReader().use { reader ->
                    var line: String?

                    while (reader.readLine().also { line = it } != null) {
                        line?.let { currentLine ->
                            val trimmed = currentLine.trim()
                            // 查找名为tun的设备
                            if (trimmed.startsWith("tun") && currentLine.contains(":")) {
                                // Takes the text after the first colon. The receive fields come
                                // first, with bytes at index 0, and transmit bytes follow at index
                                // 8. For example, "tun0: 1200 10 0 0 0 0 0 0 3400 ..." gives
                                // download 1200 and upload 3400.
                                val statsStr = currentLine.split(":")[1].trim()
                                val stats = statsStr.split("\\s+".toRegex())
                                // A line with fewer fields is skipped, and scanning continues with
                                // the next line.
                                if (stats.size >= 9) {
                                    // stats[0]是接收字节数(下载)，stats[8]是发送字节数(上传)
                                    download = stats[0].toLongOrNull() ?: 0L
                                    // A non-numeric field becomes 0 instead of throwing.
                                    upload = stats[8].toLongOrNull() ?: 0L
                                    Log.d(TAG, "系统 TUN 接口流量 - 上传: ${formatBytes(upload)}, 下载: ${formatBytes(download)}")
                                    // Leaves the reader at the first usable tun line, so later tun
                                    // interfaces are not added in.
                                    return@use
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Read errors keep whatever values were parsed before the failure, which are zeros
                // unless a line already matched.
                Log.w(TAG, "获取系统网络流量统计失败: ${e.message}")
            }
        }

        // 如果都获取不到，返回0
        if (upload == 0L && download == 0L) {
            Log.d(TAG, "无法获取 TUN 流量数据")
        }
        
        // Returns cumulative totals. The speed math lives in getCurrentSpeed.
        return Pair(upload, download)
    }
}
