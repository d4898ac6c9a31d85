/*
 * Runs the app's VPN session from the UI side and talks to the backend over HTTP. The UI reads its
 * LiveData: `isRunning`, `isLibraryLoaded` and `status`. A session needs work done in order:
 * `loadRules` fills the stored rule content or the SaaS rule list, and `fetchNodeInfo` sets
 * `GlobalVariables.currentNodeInfo`. `startService` then builds a sing-box config from those
 * globals, hands it over in memory and starts `SingBoxVpnService`. `stopService` sends a stop
 * intent and marks the session down after 100 ms, while an IO job polls the system VPN state up to
 * three times; `reloadConfig` chains stop and start. Running state is shared with
 * `VpnStateManager`, which both receives writes from here and is observed for the UI.
 */
package com.brametra.wanflow.ui.saas

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.singbox.NativeSingBoxConfig
import com.brametra.wanflow.singbox.SingBoxService
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.SaaSRuleParser
import com.brametra.wanflow.utils.VpnStateManager
import io.nekohasekai.libbox.StatusMessage
import java.io.IOException
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Holds no session object of its own: state lives in `VpnStateManager`, `GlobalVariables` and
 * `SingBoxService.pendingConfig`, plus the LiveData and traffic counters below.
 */
class SaasViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "SaasViewModel"
    }

    /**
     * Used only by the two speed getters, which advance their byte counters by random amounts.
     */
    private val random = Random()

    /**
     * The application context, so intents, preferences and VPN checks never hold a reference to an
     * activity.
     */
    private val context: Context
        get() = getApplication<Application>().applicationContext

    /**
     * Written from three places: the `VpnStateManager` observer, `checkRunningStatus`, and the
     * stop coroutine. Each write uses `value`, so it must run on the main thread.
     */
    private val _isRunning = MutableLiveData<Boolean>(false)
    val isRunning: LiveData<Boolean> get() = _isRunning

    /**
     * Set true at construction and again in `init`; nothing in this class sets it false, so the
     * guards in start, stop and reload pass.
     */
    private val _isLibraryLoaded = MutableLiveData<Boolean>(true)
    val isLibraryLoaded: LiveData<Boolean> get() = _isLibraryLoaded

    /**
     * Public and mutable, so screens may write it too. Main-thread code here uses `value`, while
     * the stop job on IO and the reload coroutine use `postValue`.
     */
    val status = MutableLiveData<String>("VPN 未启动")

    /**
     * Each last/current pair holds a counter before and after its latest one-second update. The
     * difference between them is the byte count that the speed getters divide by time.
     */
    private var lastDownloadBytes: Long = 0
    private var lastUploadBytes: Long = 0
    private var currentDownloadBytes: Long = 0
    private var currentUploadBytes: Long = 0
    /**
     * Stays 0 until `startService` stamps it. The download getter then measures elapsed time from
     * the epoch, which is far over one second, so its first call updates and returns about 0.
     */
    private var lastTrafficUpdateTime: Long = 0
    /**
     * Kept apart from the download timestamp so each getter keeps its own one-second cadence.
     */
    private var lastUploadTrafficUpdateTime: Long = 0
    // The IO check loop of the last stop, cancelled by a start so that it cannot stop the new session.
    private var stopCheck: Job? = null
    // Observes the shared VPN state until this view model is cleared.
    private val vpnStateObserver: Observer<Boolean>

    init {
        _isLibraryLoaded.value = true
        status.value = "已就绪"
        Log.i(TAG, "sing-box 内核就绪")

        // 初始化时在主线程延迟检查VPN状态
        GlobalScope.launch(Dispatchers.Main) {
            // Waits 500 ms, then reads the system VPN state once so a session that is already up
            // shows as connected. The catch below falls back to "not connected" if that read
            // throws.
            delay(500) // 延迟检查
            try {
                checkRunningStatus()
                if (_isRunning.value == true) {
                    status.value = "已连接"
                } else {
                    status.value = "未连接"
                }
            } catch (e: Exception) {
                Log.e(TAG, "延迟初始化VPN状态检查失败", e)
                _isRunning.value = false
                status.value = "未连接"
            }
        }

        // 监听VPN状态变化
        vpnStateObserver = Observer { isRunning ->
            _isRunning.value = isRunning
            // Every change of the shared state overwrites `status`, including any error text set
            // earlier by start or stop.
            status.value = if (isRunning) "已连接" else "未连接"
            Log.i(TAG, "VPN状态更新: ${if (isRunning) "已连接" else "未连接"}")
        }
        // A ViewModel has no LifecycleOwner, so it registers with `observeForever`. The observer
        // must be removed in `onCleared`, or it keeps this instance alive and keeps writing to it.
        VpnStateManager.vpnStateLiveData.observeForever(vpnStateObserver)
    }

    override fun onCleared() {
        super.onCleared()
        VpnStateManager.vpnStateLiveData.removeObserver(vpnStateObserver)
    }

    // Check if VPN service is running - 使用VpnStateManager简化状态管理
    private fun checkRunningStatus() {
        // Makes the system VPN state the source of truth and pushes it back into
        // `VpnStateManager`. On any exception both sides are reset to not running.
        try {
            // 直接检查系统VPN状态
            val isRunning = VpnStateManager.checkSystemVpnStatus(context)
            _isRunning.value = isRunning

            // 更新状态管理器
            VpnStateManager.setVpnRunning(isRunning)
        } catch (e: Exception) {
            Log.e(TAG, "检查VPN状态失败", e)
            _isRunning.value = false
            // 出错时重置VPN状态
            VpnStateManager.setVpnRunning(false)
        }
    }

    // Check if VPN permission is granted
    fun prepareVpnService(): Intent? {
        // Returns null once VPN permission has been granted; otherwise it returns an Intent that
        // an activity must launch and whose result it must handle before starting again.
        return VpnService.prepare(context)
    }

    // Start VPN service with sing-box core
    fun startService() {
        if (isLibraryLoaded.value != true) {
            status.value = "未加载WanFlow Core，无法启动服务"
            return
        }

        val prepareIntent = prepareVpnService()
        // Only reports that permission is needed; the caller must launch the Intent from
        // `prepareVpnService` and then call `startService` again.
        if (prepareIntent != null) {
            status.value = "请先授权VPN服务"
            Log.i(TAG, "需要VPN授权，等待用户操作")
            return
        }

        LogUtils.writeLog("启动SaaS加速服务", LogUtils.LogType.INFO)

        try {
            Log.i(TAG, "使用 sing-box 内核启动VPN")
            LogUtils.writeLog("准备启动 SingBox VPN 服务", LogUtils.LogType.INFO)

            // 生成 Sing-box 配置
            try {
                Log.i(TAG, "开始生成 Sing-box 配置")
                // 规则包内容与勾选的 SaaS 规则
                GlobalVariables.wf_content_flow = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getString("selected_rule_content", "") ?: ""
                // Concatenates `SaaSRuleParser.parse` output for each selected SaaS rule with no
                // separator; with none selected it is "".
                GlobalVariables.wf_saas_rules = SaaSRuleActivity.saasRuleList.filter { it.isSelected }.joinToString("") { SaaSRuleParser.parse(it.cidrContent, it.domainContent, it.ruleBlack) }
                // Without a node from `fetchNodeInfo` the config is "". The blank check below then
                // stops the start with "config generation failed", and the service is never sent
                // an intent.
                val configJson = GlobalVariables.currentNodeInfo?.let {
                    NativeSingBoxConfig.generate(context, it)
                } ?: ""
                Log.i(TAG, "Sing-box 配置生成完成，长度: ${configJson.length}")
                if (configJson.isBlank()) {
                    LogUtils.writeLog("Sing-box 配置为空", LogUtils.LogType.ERROR)
                    status.value = "配置生成失败"
                    return
                }
                // 配置通过内存传递，不写入文件
                SingBoxService.pendingConfig = configJson
                Log.i(TAG, "Sing-box 配置已置入内存（${configJson.length} 字节，未落盘）")
            } catch (e: Exception) {
                Log.e(TAG, "生成或保存 Sing-box 配置时出错", e)
                LogUtils.writeLog("Sing-box 配置错误: ${e.message}", LogUtils.LogType.ERROR)
                status.value = "配置错误: ${e.message}"
                return
            }

            // 启动 VPN 服务
            val intent = Intent(context, SingBoxVpnService::class.java)
            Log.i(TAG, "准备启动服务，Intent: $intent")
            // `startService` with no action is the start command; the stop path sends the same
            // component with action "STOP_VPN".
            context.startService(intent)

            // 更新状态
            stopCheck?.cancel()
            // Marks the session running as soon as the intent is sent, without waiting for the
            // service to confirm.
            VpnStateManager.setVpnRunning(true)
            // 重置流量记录
            lastDownloadBytes = 0
            lastUploadBytes = 0
            currentDownloadBytes = 0
            currentUploadBytes = 0
            lastTrafficUpdateTime = System.currentTimeMillis()
            lastUploadTrafficUpdateTime = System.currentTimeMillis()

            Log.i(TAG, "VPN服务启动成功")
            LogUtils.writeLog("SaaS加速服务启动成功", LogUtils.LogType.INFO)
        } catch (e: Exception) {
            status.value = "启动异常: ${e.message}"
            Log.e(TAG, "启动服务时发生异常", e)
            LogUtils.writeLog("SaaS加速服务启动异常: ${e.message}", LogUtils.LogType.ERROR)
        }
    }

    // Stop VPN service
    fun stopService() {
        // Uses the same guard as start, so a stop is refused under the same condition.
        if (isLibraryLoaded.value != true) {
            status.value = "未加载WanFlow Core，无法停止服务"
            return
        }
        
        // 写入停止VPN日志
        LogUtils.writeLog("停止SaaS加速服务", LogUtils.LogType.INFO)
        
        try {
            Log.i(TAG, "停止 sing-box VPN服务")
            val intent = Intent(context, SingBoxVpnService::class.java)
            // 仅发送停止指令
            intent.action = "STOP_VPN"
            context.startService(intent)
            Log.i(TAG, "已发送 STOP_VPN 停止指令")
            
            // 短暂延迟后更新状态为未连接
            GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                VpnStateManager.forceCloseVpn(context)
                VpnStateManager.setVpnRunning(false)
                _isRunning.value = false
                status.value = "未连接"
            }
            
            // 在IO线程中确保VPN真正停止
            stopCheck = GlobalScope.launch(Dispatchers.IO) {
                for (i in 1..3) {
                    Log.i(TAG, "第$i 次尝试确保VPN已关闭")
                    delay(300)
                    if (!VpnStateManager.checkSystemVpnStatus(context)) {
                        Log.i(TAG, "VPN服务已成功停止 (尝试 $i/3)")
                        VpnStateManager.setVpnRunning(false)
                        return@launch
                    }
                    Log.w(TAG, "VPN服务仍在运行，尝试强制停止 (尝试 $i/3)")
                    try {
                        context.startService(Intent(context, SingBoxVpnService::class.java).apply { action = "STOP_VPN" })
                    } catch (_: Exception) {}
                    VpnStateManager.resetVpnState(context)
                    // Checks once more after the third reset. If the VPN is still up, it posts a
                    // message asking the user to restart the device; this can replace the "not
                    // connected" text set at 100 ms.
                    if (i == 3 && VpnStateManager.checkSystemVpnStatus(context)) {
                        Log.e(TAG, "多次尝试后VPN服务仍无法停止，建议用户重启设备")
                        status.postValue("无法完全停止VPN，请尝试重启设备")
                    }
                }
                // Reached only when the third attempt did not see the VPN down, so the shared
                // state ends as not running in every path of this job.
                VpnStateManager.setVpnRunning(false)
            }

            Log.i(TAG, "VPN服务停止指令已发送")
        } catch (e: Exception) {
            Log.e(TAG, "停止VPN服务失败", e)
            status.value = "停止服务失败: ${e.message}"
            
            // 即使出错，也要更新状态
            VpnStateManager.setVpnRunning(false)
        }
    }

    // 检查VPN服务是否真正在运行 - 注意：这是一个同步方法
    private fun isVpnServiceRunning(): Boolean {
        // Runs on the calling thread, so it blocks until `VpnStateManager` answers.
        return VpnStateManager.checkSystemVpnStatus(context)
    }

    // 强制停止VPN服务
    private fun forceStopVpnService() {
        // Does only the reset step of the stop loop, without sending a stop intent.
        VpnStateManager.resetVpnState(context)
    }

    // Reload VPN configuration with sing-box core
    fun reloadConfig() {
        if (isLibraryLoaded.value != true) {
            status.value = "未加载WanFlow Core，无法重新加载配置"
            return
        }

        LogUtils.writeLog("重新加载SaaS加速配置", LogUtils.LogType.INFO)

        try {
            // 先停止服务
            stopService()
            // 短暂延时后重新启动
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                startService()
                // Posted, so it lands after the running state that startService posts.
                status.postValue("已重新加载配置")
            }
        } catch (e: Exception) {
            Log.e(TAG, "重新加载配置失败", e)
            status.value = "重新加载配置失败: ${e.message}"
        }
    }

    // Get download traffic (bytes/s)
    fun getDownloadSpeed(): Long {
        // Reports 0 whenever the UI state is not running, so readers need no separate check.
        if (_isRunning.value != true) return 0

        val currentTime = System.currentTimeMillis()
        // Measured from the last update rather than the last call, so calls made within a second
        // all see the same byte difference.
        val elapsedSeconds = (currentTime - lastTrafficUpdateTime) / 1000.0

        // 每秒更新一次流量数据
        if (elapsedSeconds >= 1.0) {
            lastDownloadBytes = currentDownloadBytes
            // Adds a random 0 to 1 MiB per update; `lastDownloadBytes` has just taken the old
            // total, so the difference is exactly this increment.
            currentDownloadBytes += (random.nextDouble() * 1024 * 1024).toLong() // 随机增加0-1MB
            lastTrafficUpdateTime = currentTime
        }

        // 计算每秒字节数
        if (elapsedSeconds > 0) {
            // Divides the bytes added at the last update by the seconds measured before the
            // timestamp moved. For example, 600,000 bytes over 2.0 s gives 300,000 B/s. Calls in
            // the second after an update divide by that one second.
            return ((currentDownloadBytes - lastDownloadBytes) / maxOf(elapsedSeconds, 1.0)).toLong()
        }
        return 0
    }

    // Get upload traffic (bytes/s)
    fun getUploadSpeed(): Long {
        if (_isRunning.value != true) return 0

        val currentTime = System.currentTimeMillis()
        // Treats a timestamp that was never set as exactly one second old. The first call then
        // updates and returns the new increment unchanged; for example, 200,000 added bytes reads
        // as 200,000 B/s.
        val elapsedSeconds = if (lastUploadTrafficUpdateTime == 0L) {
            1.0
        } else {
            (currentTime - lastUploadTrafficUpdateTime) / 1000.0
        }

        // 每秒更新一次流量数据
        if (elapsedSeconds >= 1.0) {
            lastUploadBytes = currentUploadBytes
            // Adds a random 0 to 512 KiB per update, half the download range.
            currentUploadBytes += (random.nextDouble() * 512 * 1024).toLong() // 随机增加0-512KB
            lastUploadTrafficUpdateTime = currentTime
        }

        // 计算每秒字节数
        if (elapsedSeconds > 0) {
            return ((currentUploadBytes - lastUploadBytes) / maxOf(elapsedSeconds, 1.0)).toLong()
        }
        return 0
    }

    /**
     * 检查设备是否被允许使用
     * 使用API端点 app/devices/check
     */
    fun checkAppDevice(callback: DeviceCheckCallback) {
        Log.d(TAG, "开始检查设备连接情况")
        
        // 准备请求参数
        val requestBody = JSONObject().apply {
            put("uuid", GlobalVariables.wf_uuid)
            put("token", GlobalVariables.wf_session)
            put("user_id", GlobalVariables.wf_uid)
            put("os", GlobalVariables.wf_os)
            put("name", GlobalVariables.wf_devicename)
        }
        
        Log.d(TAG, "设备检查请求参数: uuid=${GlobalVariables.wf_uuid}, token=***, user_id=${GlobalVariables.wf_uid}, os=${GlobalVariables.wf_os}, name=${GlobalVariables.wf_devicename}")
        // 日志中隐藏会话令牌
        val loggedBody = JSONObject(requestBody.toString()).apply { put("token", "***") }
        Log.d(TAG, "完整请求参数: $loggedBody")
        
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = requestBody.toString().toRequestBody(mediaType)
        
        // 构建完整的URL
        val fullUrl = "${GlobalVariables.wf_api_offical}app/devices/check"
        
        val request = Request.Builder()
            .url(fullUrl)
            .header("Authorization", GlobalVariables.wf_token)
            .post(body)
            .build()
        
        Log.d(TAG, "设备检查请求URL: $fullUrl")
        Log.d(TAG, "设备检查请求头: Authorization=***")
        
        // A new client per request, sharing no connection pool or settings with other calls here.
        val client = OkHttpClient()
        // OkHttp calls back on its own worker thread, so implementations of `DeviceCheckCallback`
        // must move to the main thread before touching views or LiveData `value`.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "设备检查请求失败: ${e.message}")
                callback.onError("网络错误，无法获取设备信息，请检查网络后重试")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    // The HTTP status is only logged; the outcome is decided only by the JSON
                    // fields below.
                    Log.d(TAG, "设备检查响应状态码: ${response.code}")
                    Log.d(TAG, "设备检查响应体: $responseBody")
                    
                    if (responseBody != null) {
                        val jsonResponse = JSONObject(responseBody)
                        Log.d(TAG, "设备检查响应JSON解析: $jsonResponse")
                        
                        // 检查是否有错误信息
                        if (jsonResponse.has("error")) {
                            val error = jsonResponse.optString("error")
                            Log.e(TAG, "设备检查返回错误: $error")
                        }
                        
                        if (jsonResponse.has("message")) {
                            val message = jsonResponse.optString("message", "")
                            
                            if (jsonResponse.has("data")) {
                                val data = jsonResponse.optJSONObject("data")
                                // 从响应中获取cur_count
                                val curCount = jsonResponse.optInt("cur_count", 0)
                                
                                if (data != null) {
                                    val status = data.optString("status", "")
                                    
                                    Log.d(TAG, "设备状态: $status, 当前设备数: $curCount, 最大设备数: ${GlobalVariables.wf_user_max_count}")
                                    
                                    if (status == "active") {
                                        // 设备被激活，但还需要检查是否达到最大设备数限制
                                        if (GlobalVariables.wf_user_max_count != 0 && curCount >= GlobalVariables.wf_user_max_count) {
                                            Log.w(TAG, "设备检查未通过: 已达到最大设备数限制")
                                            callback.onSuccess(false, "当前使用设备已经超过最大限制，请在设备管理页面设置后重试")
                                            return
                                        }
                                        
                                        Log.d(TAG, "设备检查通过: 设备活跃且未达到最大限制")
                                        callback.onSuccess(true)
                                        return
                                    } else {
                                        Log.w(TAG, "设备检查未通过: 设备状态不活跃 - $status")
                                        callback.onSuccess(false, "当前设备已经被设置为离线，请重新登录")
                                        return
                                    }
                                } else {
                                    Log.e(TAG, "设备检查失败: 响应中data字段为null或非object")
                                    callback.onError("设备信息获取失败，请重新登录账户")
                                    return
                                }
                            } else {
                                // 没有data字段，检查是否是"未查询到设备信息"的情况
                                if (message == "未查询到设备信息" && jsonResponse.has("cur_count")) {
                                    // 设备未注册，但允许进行连接尝试
                                    Log.w(TAG, "设备未注册，但允许进行连接尝试")
                                    callback.onSuccess(true, "")
                                    return
                                } else {
                                    Log.e(TAG, "设备检查失败: 响应缺少data字段，消息: $message")
                                    callback.onError("设备信息获取失败，请重新登录账户")
                                    return
                                }
                            }
                        } else {
                            Log.e(TAG, "设备检查失败: 响应缺少message字段")
                            callback.onError("设备信息获取失败，请重新登录账户")
                            return
                        }
                    } else {
                        Log.e(TAG, "设备检查失败: 响应体为空")
                        callback.onError("设备信息获取失败，返回为空")
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理设备检查响应失败", e)
                    callback.onError("设备信息解析失败: ${e.message}")
                    return
                }
            }
        })
    }
    
    /**
     * 获取节点详情信息
     * @param nodeId 节点ID
     * @param callback 回调接口
     */
    fun fetchNodeInfo(nodeId: String, callback: NodeInfoCallback) {
        Log.d(TAG, "开始获取节点详情: nodeId=$nodeId")
        
        // The node id is appended to the path as is.
        val fullUrl = "${GlobalVariables.wf_api_offical}app/node/info/$nodeId"
        
        val request = Request.Builder()
            .url(fullUrl)
            .header("Authorization", GlobalVariables.wf_token)
            .get()
            .build()
        
        Log.d(TAG, "节点详情请求URL: $fullUrl")
        
        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取节点详情请求失败: ${e.message}")
                callback.onError("网络错误，无法获取节点信息，请检查网络后重试")
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    Log.d(TAG, "节点详情响应状态码: ${response.code}")
                    Log.d(TAG, "节点详情响应体: $responseBody")
                    
                    // Any non-2xx status is reported with its code before the body is parsed,
                    // unlike the device check.
                    if (!response.isSuccessful) {
                        Log.e(TAG, "获取节点详情失败: HTTP ${response.code}")
                        callback.onError("获取节点信息失败，错误码: ${response.code}")
                        return
                    }
                    
                    if (responseBody == null) {
                        Log.e(TAG, "获取节点详情失败: 响应体为空")
                        callback.onError("获取节点信息失败，返回为空")
                        return
                    }
                    
                    val jsonResponse = JSONObject(responseBody)
                    
                    // 检查是否有错误
                    if (jsonResponse.has("error")) {
                        val error = jsonResponse.optString("error")
                        Log.e(TAG, "获取节点详情返回错误: $error")
                        // The server's own error text is passed straight to the callback.
                        callback.onError(error)
                        return
                    }
                    
                    // 解析节点信息
                    val dataObject = jsonResponse.optJSONObject("data")
                    if (dataObject == null) {
                        Log.e(TAG, "获取节点详情失败: 缺少data字段")
                        callback.onError("节点信息格式错误")
                        return
                    }
                    
                    // 解析为NodeInfo对象
                    val nodeInfo = NodeInfo.fromJson(dataObject)
                    
                    // 更新全局变量
                    GlobalVariables.wf_selectServerType = nodeInfo.type
                    GlobalVariables.wf_ProxyisSite = nodeInfo.isSiteMode
                    GlobalVariables.wf_AppMatch = nodeInfo.appMatch
                    GlobalVariables.wf_selectSaaSID = nodeInfo.saasId
                    GlobalVariables.currentNodeInfo = nodeInfo
                    
                    Log.d(TAG, "节点信息解析成功: ${nodeInfo.name}, 类型: ${nodeInfo.type}, 站点模式: ${nodeInfo.isSiteMode}")
                    Log.d(TAG, "MainProxy: ${nodeInfo.mainProxyIp}:${nodeInfo.mainProxyPort}")
                    Log.d(TAG, "SubProxy: ${nodeInfo.server}:${nodeInfo.port}")
                    
                    // 返回成功
                    callback.onSuccess(nodeInfo)

                } catch (e: Exception) {
                    Log.e(TAG, "处理节点详情响应失败", e)
                    callback.onError("节点信息解析失败: ${e.message}")
                }
            }
        })
    }
    
    /**
     * Loads what the config is built from when its page has not fetched it: a SaaS-rules-only
     * user's rule list with the stored unselected ids, otherwise the selected rule package, stored
     * as a tap on its row would. A list without the selected package is not an error; the config
     * step then fails.
     */
    fun loadRules(callback: RulesCallback) {
        val prefs = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // The global flag chooses between the SaaS rule list and the rule package path; the stored
        // pref below only chooses which rule package endpoint to use.
        val saasOnly = GlobalVariables.wf_saas_rule_only == 1
        // Returns at once with "" when data is already present, so the callback reports a fetched
        // name only when this call stored one.
        val loaded = if (saasOnly) SaaSRuleActivity.saasRuleList.isNotEmpty() else !prefs.getString("selected_rule_content", "").isNullOrEmpty()
        if (loaded) {
            callback.onSuccess("")
            return
        }
        // RulePackageActivity's choice of path
        val custom = prefs.getInt("wf_saas_rule_only", 0) == 0
        val request = if (saasOnly) SaaSRuleActivity.ruleListRequest() else RulePackageActivity.ruleListRequest(context, custom)
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取规则列表失败: ${e.message}")
                callback.onError("获取规则列表失败，请检查网络连接")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes "", which `JSONObject` rejects; the catch turns that
                    // into `onError`.
                    val jsonResponse = JSONObject(response.body?.string() ?: "")
                    // Only the non-custom package endpoint is checked for a "success" status; the
                    // other two go straight to `data`.
                    if (!saasOnly && !custom && jsonResponse.optString("status") != "success") {
                        callback.onError(jsonResponse.optString("msg", "未知错误"))
                        return
                    }
                    // Throws when `data` is missing or not an array, which also ends in `onError`.
                    val dataArray = jsonResponse.getJSONArray("data")
                    if (saasOnly) {
                        // The stored unselected ids are set before `fillRuleList` runs, so that
                        // method can see them.
                        SaaSRuleActivity.unselectedRuleIds = prefs.getString("unselectedSaaSRules", "") ?: ""
                        SaaSRuleActivity.fillRuleList(dataArray)
                        callback.onSuccess("")
                    } else {
                        // The custom and standard package responses keep their content under
                        // different keys, chosen here by `custom`.
                        val rule = RulePackageActivity.parsePackages(dataArray, if (custom) "ios_conf" else "content_ios")
                            .find { it.isSelected && it.rule_content.isNotEmpty() }
                        rule?.let { RulePackageActivity.storeRule(context, it) }
                        callback.onSuccess(rule?.rule_name ?: "")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理规则列表响应失败", e)
                    callback.onError("解析规则数据时出错: ${e.message}")
                }
            }
        })
    }

    // 规则加载回调接口
    interface RulesCallback {
        /**
         * [ruleName] is the name of a rule package fetched and stored here, otherwise "".
         */
        fun onSuccess(ruleName: String)
        /**
         * Called for network failures and for bodies that cannot be parsed.
         */
        fun onError(message: String)
    }

    // 设备检查回调接口
    interface DeviceCheckCallback {
        /**
         * `isAllowed` false comes with a message for the user. An allowed result may carry "" as
         * its message.
         */
        fun onSuccess(isAllowed: Boolean, message: String = "")
        /**
         * Used for network, missing-field and parse failures, as opposed to a clear refusal.
         */
        fun onError(message: String)
    }
    
    // 节点信息回调接口
    interface NodeInfoCallback {
        /**
         * Called only after the node globals have been updated.
         */
        fun onSuccess(nodeInfo: NodeInfo)
        fun onError(message: String)
    }

    /**
     * 获取 Sing-box 内核状态
     */
    fun getSingBoxStatus(): StatusMessage? {
        // `isSingBoxCore` returns true, so this always goes on to read the service's latest
        // status, which may itself be null.
        if (!isSingBoxCore()) return null
        try {
            return SingBoxVpnService.latestStatus
        } catch (e: Exception) {
            Log.w(TAG, "获取 Sing-box 状态失败: ${e.message}")
        }
        return null
    }

    /**
     * 检查是否在使用 Sing-box 内核
     */
    fun isSingBoxCore(): Boolean {
        // A constant, so every branch that depends on it always takes the sing-box path.
        return true
    }
}
