/*
 * Runs the libbox (sing-box) core inside an Android Service. The companion initializer sets up the
 * libbox directories, the stderr log and the memory limit once per process. Constructing the class
 * also copies geo databases and rule sets from assets. start() and stop() launch from a
 * main-thread scope and run startService or stopService on the IO dispatcher. startService takes
 * the config from pendingConfig, creates and starts a CommandServer, and loads the config into it.
 * The outcome is posted to a LiveData as 1 (running) or 0 (stopped), which ServiceBinder exposes
 * to bound clients, so pendingConfig must be set before start().
 */
package com.brametra.wanflow.singbox

import android.app.Service
import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.VpnStateManager
import go.Seq
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SingBox 服务
 */
class SingBoxService(
    private val service: Service,
    private val platformInterface: PlatformInterface
) : CommandServerHandler {
    
    companion object {
        private const val TAG = "SingBoxService"
        private var initialized = false
        /** 内存启动时传入的配置串，供 startService 使用 */
        @Volatile
        var pendingConfig: String? = null
        
        /**
         * The initialized flag is set only after setup, the stderr redirect and the memory limit
         * all succeed, so a failed attempt is retried on the next call. The exception is rethrown
         * to the caller after logging.
         */
        fun initialize(context: Context) {
            if (initialized) {
                Log.i(TAG, "SingBox 已经初始化，跳过")
                return
            }
            
            Log.i(TAG, "开始初始化 SingBox")
            
            val baseDir = context.filesDir
            baseDir.mkdirs()
            Log.i(TAG, "baseDir: ${baseDir.path}")
            
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal files directory serves as the working path instead.
            val workingDir = context.getExternalFilesDir(null) ?: context.filesDir
            workingDir.mkdirs()
            Log.i(TAG, "workingDir: ${workingDir.path}")
            
            val tempDir = context.cacheDir
            tempDir.mkdirs()
            Log.i(TAG, "tempDir: ${tempDir.path}")
            
            try {
                Log.i(TAG, "调用 Libbox.setup()")
                Libbox.setup(SetupOptions().apply {
                    basePath = baseDir.path
                    workingPath = workingDir.path
                    tempPath = tempDir.path
                })
                Log.i(TAG, "Libbox.setup() 成功")
                // 将 Go 运行时的 stderr 也落到本地文件（便于定位 startOrReloadService 报错）
                val stderrFile = File(workingDir, "singbox_stderr.log")
                Log.i(TAG, "重定向 stderr 到: ${stderrFile.path}")
                // startService reads this same file when the core fails to load a config, so both
                // places must derive the working directory the same way.
                Libbox.redirectStderr(stderrFile.path)
                Log.i(TAG, "设置内存限制")
                Libbox.setMemoryLimit(true)
                initialized = true
                LogUtils.writeLog("SingBox initialized successfully", LogUtils.LogType.INFO)
            } catch (e: Exception) {
                Log.e(TAG, "Libbox.setup() 失败", e)
                LogUtils.writeLog("Failed to initialize SingBox: ${e.message}", LogUtils.LogType.ERROR)
                e.printStackTrace()
                throw e
            }
        }
    }
    
    /**
     * Holds 1 after a successful start and 0 after a failure or stop, and stays empty until the
     * first post. postValue is used because every write happens off the main thread.
     */
    private val status = MutableLiveData<Int>()
    /**
     * A non-null value means a server was created and not yet torn down; startService uses this to
     * refuse a second start.
     */
    private var commandServer: CommandServer? = null
    private val scope = MainScope()
    
    init {
        Log.i(TAG, "SingBoxService init 块执行")
        try {
            // If initialize throws, copyGeoAssets is skipped, but the object is still constructed;
            // the failure surfaces later, when starting the core fails.
            initialize(service)
            // 拷贝 geo 数据库与规则集文件
            copyGeoAssets()
        } catch (e: Exception) {
            Log.e(TAG, "SingBoxService 初始化失败", e)
            e.printStackTrace()
        }
    }

    /**
     * 将 assets 中的 geo 数据库/规则集复制到外部 files 目录。
     */
    private fun copyGeoAssets() {
        try {
            // This is the same directory that initialize passes to libbox as workingPath.
            val targetDir = service.getExternalFilesDir(null) ?: service.filesDir

            // Geo 数据库（.db）
            val geoFiles = listOf("geoip.db", "geosite.db")
            geoFiles.forEach { fileName ->
                val target = File(targetDir, fileName)
                // Files already present are never overwritten, so a changed asset is not recopied
                // over an existing copy. Each copy goes to a ".part" file renamed to the target only
                // once complete, so a failed copy leaves no truncated target.
                if (!target.exists()) {
                    Log.i(TAG, "复制 $fileName 到: ${target.path}")
                    // A .part file left over from an earlier failed copy is truncated by
                    // outputStream and rewritten, so it never mixes with old bytes.
                    val part = File(targetDir, "$fileName.part")
                    service.assets.open(fileName).use { input ->
                        part.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    part.renameTo(target)
                    Log.i(TAG, "$fileName 复制成功")
                } else {
                    Log.i(TAG, "$fileName 已存在")
                }
            }

            // 规则集（.srs）
            val ruleSetFiles = listOf("geoip-cn.srs", "geosite-cn.srs")
            // Rule sets go through the same part-then-rename steps. Any exception in either loop
            // ends the whole method, so later files are skipped for this run. For example, a
            // missing geoip-cn.srs asset leaves geosite-cn.srs uncopied, and because the targets
            // still do not exist, both are tried again on the next construction.
            ruleSetFiles.forEach { fileName ->
                val target = File(targetDir, fileName)
                if (!target.exists()) {
                    Log.i(TAG, "复制 $fileName 到: ${target.path}")
                    val part = File(targetDir, "$fileName.part")
                    service.assets.open(fileName).use { input ->
                        part.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    part.renameTo(target)
                    Log.i(TAG, "$fileName 复制成功")
                } else {
                    Log.i(TAG, "$fileName 已存在")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制 geo 数据库失败", e)
        }
    }
    
    /**
     * 启动服务
     */
    fun start() {
        Log.i(TAG, "start() 方法被调用")
        // Returns at once; the actual start happens later on an IO thread. This catch only sees
        // errors that escape startService's own handling.
        scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    Log.i(TAG, "在 IO 线程中启动服务")
                    startService()
                } catch (e: Exception) {
                    Log.e(TAG, "start() 中出现异常", e)
                    LogUtils.writeLog("Failed to start service: ${e.message}", LogUtils.LogType.ERROR)
                    e.printStackTrace()
                }
            }
        }
    }
    
    /**
     * 停止服务
     */
    fun stop() {
        scope.launch {
            withContext(Dispatchers.IO) {
                stopService()
            }
        }
    }

    /**
     * Unlike stop(), this tears down on the calling thread, so the server is closed and status is
     * posted before it returns.
     */
    fun stopBlocking() {
        stopService()
    }
    
    /**
     * 内部启动服务
     */
    private fun startService() {
        Log.i(TAG, "startService() 开始")
        
        // A repeated start is a no-op while a server exists; stopService must clear the field
        // before the core can be started again.
        if (commandServer != null) {
            Log.w(TAG, "服务已经在运行")
            LogUtils.writeLog("Service already running", LogUtils.LogType.WARNING)
            return
        }
        
        // LocalDNSTransport 将由 PlatformInterface 自动提供
        Log.i(TAG, "LocalDNSTransport 将通过 PlatformInterface 自动提供")
        
        // 启动 DefaultNetworkMonitor
        try {
            Log.i(TAG, "启动 DefaultNetworkMonitor")
            // A monitor failure is only logged, and startup continues without it.
            DefaultNetworkMonitor.start()
            Log.i(TAG, "DefaultNetworkMonitor 启动成功")
        } catch (e: Exception) {
            Log.e(TAG, "启动 DefaultNetworkMonitor 失败", e)
        }
        
        Log.i(TAG, "平台接口: $platformInterface")
        Log.i(TAG, "usePlatformAutoDetectInterfaceControl: ${platformInterface.usePlatformAutoDetectInterfaceControl()}")
        
        try {
            // The volatile field is read once, so the value that is checked is the same value
            // passed to the core.
            val config = pendingConfig
            // With a null or blank config, no server is created and status is not posted, so
            // observers keep whatever value they last saw.
            if (!config.isNullOrBlank()) {
                Log.i(TAG, "配置内容长度: ${config.length}（内存启动，未落盘）")
                
                Log.i(TAG, "platformInterface 类型: ${platformInterface.javaClass.name}")
                
                Log.i(TAG, "创建并启动 CommandServer")
                // The server is stored before it and the core are started, so if start or
                // startOrReloadService throws, the cleanup in the outer catch still finds it and
                // closes it.
                val server = Libbox.newCommandServer(this, platformInterface)
                commandServer = server
                server.start()
                Log.i(TAG, "CommandServer 创建并启动成功")
                
                Log.i(TAG, "启动 sing-box 服务 startOrReloadService()")
                try {
                    server.startOrReloadService(config, OverrideOptions())
                    Log.i(TAG, "sing-box 服务启动成功")
                } catch (e: Exception) {
                    // Go 运行时通常会把更详细的原因写到 stderr；这里主动把内容读出来进 logcat
                    Log.e(TAG, "startOrReloadService() 失败", e)
                    try {
                        val workingDir = service.getExternalFilesDir(null) ?: service.filesDir
                        val stderrFile = File(workingDir, "singbox_stderr.log")
                        if (stderrFile.exists()) {
                            // The whole stderr file is dumped, including output from earlier runs,
                            // because the redirect target is never truncated here.
                            Log.e(TAG, "stderr 内容: ${stderrFile.readText()}")
                        }
                    } catch (readErr: Exception) {
                        Log.e(TAG, "读取 stderr 失败", readErr)
                    }
                    // Rethrowing sends control to the outer catch, which posts 0, marks the VPN as
                    // not running and calls stopService to close the server stored above.
                    throw e
                }
                
                // Running is reported only after both the server start and the config load
                // succeed.
                status.postValue(1)
                LogUtils.writeLog("SingBox service started", LogUtils.LogType.INFO)
            } else {
                Log.e(TAG, "内存配置为空，无法启动")
                LogUtils.writeLog("Pending config is empty", LogUtils.LogType.ERROR)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startService() 中出现异常", e)
            LogUtils.writeLog("Failed to start SingBox: ${e.message}", LogUtils.LogType.ERROR)
            e.printStackTrace()
            status.postValue(0)
            VpnStateManager.setVpnRunning(false)
            // Besides closing the server, this nulls commandServer so that a later start() can try
            // again.
            stopService()
        }
    }
    
    /**
     * 停止服务
     */
    private fun stopService() {
        // Each step is wrapped separately so that a failure in closeService still lets close and
        // the Go reference release run. The order is: stop the core, close the server, then drop
        // the reference.
        try {
            val server = commandServer
            if (server != null) {
                runCatching { server.closeService() }.onFailure {
                    Log.w(TAG, "closeService() 失败: ${it.message}")
                }
                runCatching { server.close() }.onFailure {
                    Log.w(TAG, "CommandServer.close() 失败: ${it.message}")
                }
                // 释放 Go 对象引用
                runCatching { Seq.destroyRef(server.refnum) }
            }
            // Cleared even when no server existed, and the monitor is stopped either way, so a
            // stop after a failed or skipped start still posts 0.
            commandServer = null
            DefaultNetworkMonitor.stop()
            status.postValue(0)
            LogUtils.writeLog("SingBox service stopped", LogUtils.LogType.INFO)
        } catch (e: Exception) {
            LogUtils.writeLog("Failed to stop SingBox: ${e.message}", LogUtils.LogType.ERROR)
        }
    }
    
    // CommandServerHandler 实现
    override fun getSystemProxyStatus(): SystemProxyStatus? {
        // 我们不使用系统参数代理模式
        return null
    }
    
    /**
     * This call has no effect; the core's request is dropped.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // 我们不支持系统代理
    }
    
    /**
     * Only asks Android to stop the hosting service; it does not call stopService itself.
     */
    override fun serviceStop() {
        LogUtils.writeLog("Service stop requested", LogUtils.LogType.INFO)
        service.stopSelf()
    }
    
    /**
     * Reloads with the current pendingConfig on an IO thread. If no server exists, the ?. call
     * skips the reload without logging.
     */
    override fun serviceReload() {
        LogUtils.writeLog("Service reload requested", LogUtils.LogType.INFO)
        scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val current = pendingConfig
                    if (!current.isNullOrBlank()) {
                        commandServer?.startOrReloadService(current, OverrideOptions())
                    } else {
                        Log.w(TAG, "serviceReload：内存配置为空，跳过")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "serviceReload 失败", e)
                    LogUtils.writeLog("Service reload failed: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
        }
    }
    
    /**
     * Null and empty core messages are dropped; the rest go to logcat at debug level only.
     */
    override fun writeDebugMessage(message: String?) {
        if (!message.isNullOrEmpty()) {
            Log.d(TAG, "core: $message")
        }
    }
    
    /**
     * Binder 类
     */
    inner class ServiceBinder : Binder() {
        /**
         * Hands bound clients this instance directly, so they can call start, stop and other
         * methods without IPC.
         */
        val service: SingBoxService
            get() = this@SingBoxService
        
        val status: MutableLiveData<Int>
            get() = this@SingBoxService.status
    }
    
    /**
     * 获取 Binder
     */
    fun onBind(): IBinder {
        // A new binder is created on each call, but every binder points at the same instance and
        // the same status LiveData.
        return ServiceBinder()
    }
    
    /**
     * 获取服务状态
     */
    fun getServiceStatus(): String {
        // Both an empty LiveData (never posted) and 0 map to stopped.
        return when (status.value) {
            1 -> "running"
            else -> "stopped"
        }
    }
}
