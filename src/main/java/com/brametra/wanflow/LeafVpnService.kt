/*
 * Runs a device-wide VPN whose packets go to a native engine reached through LeafJNI, and reports
 * session status to a remote HTTP endpoint. onStartCommand either starts a run through startLeaf
 * or tears everything down through forceCloseVpn or resetVpnState. startLeaf builds a TUN
 * interface and detaches its descriptor. It then turns a rule template into config text with
 * generateLeafConfig, which uses setupMmdbFile and handleSmartRouting, and blocks on the engine
 * inside an IO coroutine kept in leafJob. Traffic sampling from /proc/net/dev keeps
 * previousTxBytes/previousRxBytes, which both the periodic report and the disconnected report
 * read.
 */
package com.brametra.wanflow

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import com.brametra.wanflow.utils.ChinaIPExtractor
import com.brametra.wanflow.utils.VpnStateManager
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Subclass of VpnService, so Builder, establish and protect below act on this service's VPN
 * session. Its fields are written from the main thread, from the launched IO coroutines and from
 * the Timer thread.
 */
class LeafVpnService : VpnService() {
    /**
     * Coroutine that builds the TUN device and then blocks inside the engine. onDestroy,
     * forceCloseVpn and startLeaf each cancel it and set it back to null.
     */
    private var leafJob: Job? = null
    /**
     * Holds the established interface until detachFd is called. After that the descriptor number
     * belongs to the engine config, and close() on this object no longer closes that descriptor.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    
    // 流量统计相关
    private var sessionStartTime: Date = Date()
    /**
     * Last cumulative TX count read from the tun line of /proc/net/dev (the RX field below works
     * the same way). reportTrafficUsage subtracts it to get per-period upload, and
     * sendDisconnectedStatusReport sends it as the total. startLeaf does not reset either
     * baseline.
     */
    private var previousTxBytes = 0L
    private var previousRxBytes = 0L
    
    // 流量上报定时器
    private var trafficReportTimer: Timer? = null
    
    // 存储从VPN启动时就获取的上报参数
    private var reportUID: String = ""
    private var reportUUID: String = ""
    /**
     * Both report methods send this as "session", so every report from one run carries the same
     * value and each new startLeaf gets a fresh one.
     */
    private var reportSession: String = ""
    private var reportDeviceName: String = ""
    private var reportSaasId: String = ""
    private var reportProxyId: String = ""
    
    override fun onCreate() {
        super.onCreate()
        Log.i("LeafVPN", "LeafVpnService created")
    }

    /**
     * Prepares report parameters, clears any previous engine run and TUN object, then launches the
     * IO coroutine that does the real work. It returns at once, so onStartCommand marks the VPN
     * running before the interface exists. Two calls in a row cancel the first run and shut its
     * engine down before the second run starts.
     */
    private fun startLeaf() {
        // 在启动Leaf之前，初始化上报参数
        initializeReportParameters()
        
        // 确保之前的leafJob已经清理，防止资源泄漏
        if (leafJob != null) {
            Log.w("LeafVPN", "发现之前的leafJob未清理，先进行清理")
            // Cancelling makes the old coroutine's finally see isActive as false, so it skips its
            // own shutdown and stopSelf; the shutdownLeaf call that follows takes over that work.
            leafJob?.cancel()
            // Cancelling does not end the blocking native run; this does.
            LeafJNI.shutdownLeaf()
            leafJob = null
        }
        
        // 确保之前的tunInterface已经关闭
        if (tunInterface != null) {
            Log.w("LeafVPN", "发现之前的tunInterface未清理，先进行清理")
            // A close failure is logged and ignored so that a stale interface does not block the
            // new start; the field is cleared either way.
            try {
                tunInterface?.close()
            } catch (e: Exception) {
                Log.w("LeafVPN", "关闭之前的tunInterface失败: ${e.message}")
            }
            tunInterface = null
        }
        
        // Runs on an IO thread because startLeafWithConfig blocks for the whole life of the
        // engine. The scope is created on the spot, so only the stored Job ties this run to the
        // service.
        leafJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 建立 TUN 设备
                Log.i("LeafVPN", "Establishing VPN interface...")
                
                // 统一使用这个IP和网段
                val tunIp = "10.0.0.2"
                val tunCidr = 32
                val tunDns = "8.8.8.8"
                
                val builder = Builder()
                    .setSession("WanFlow Core")
                    .addAddress(tunIp, tunCidr)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer(tunDns)    // 添加DNS服务器，用于正常DNS解析
                
                // Excluding this package keeps the app's own sockets outside the tunnel. That
                // covers the engine running in this process through JNI and the HTTPS status
                // reports, so their traffic does not loop back into the VPN. If the exclusion
                // fails, the start still continues without it.
                try {
                    // 排除本应用自身
                    builder.addDisallowedApplication(packageName)
                    Log.i("LeafVPN", "Excluded application: $packageName")
                } catch (e: Exception) {
                    Log.w("LeafVPN", "Failed to exclude application: ${e.message}")
                }
                
                // 安全建立 TUN 设备
                try {
                    // establish() returns null when the app has no VPN consent, and it can also
                    // throw. Both cases end the coroutine, and the finally block then decides
                    // whether to stop the service.
                    tunInterface = builder.establish()
                } catch (e: Exception) {
                    Log.e("LeafVPN", "Failed to establish VPN interface: ${e.message}")
                    // 清理状态并退出
                    leafJob?.cancel()
                    leafJob = null
                    return@launch
                }
                
                if (tunInterface == null) {
                    Log.e("LeafVPN", "Failed to establish VPN interface: null interface")
                    return@launch
                }

                Log.i("LeafVPN", "VPN interface established")
                
                // 取得 TUN 文件描述符
                val fd = try {
                    // Produces the Int that is written into the config as tun-fd. If it throws,
                    // the interface, which still owns the descriptor, is closed and the run ends.
                    tunInterface?.detachFd()
                } catch (e: Exception) {
                    Log.e("LeafVPN", "Failed to detach fd: ${e.message}")
                    tunInterface?.close()
                    tunInterface = null
                    return@launch
                }
                
                if (fd != null) {
                    // 设置 Leaf 工作目录为应用的 files 目录，这样可以正确找到 geo.mmdb 文件
                    val workingDir = applicationContext.filesDir.absolutePath
                    val workingDirResult = LeafJNI.setWorkingDirectory(workingDir)
                    if (workingDirResult) {
                        Log.i("LeafVPN", "✅ 成功设置 Leaf 工作目录为: $workingDir")
                    } else {
                        Log.w("LeafVPN", "⚠️  设置 Leaf 工作目录失败，可能影响 geo.mmdb 文件加载")
                    }
                    
                    // 生成配置，替换 fd 占位符
                    val config = generateLeafConfig(fd)
                    
                    // 分析配置文件的各个部分
                    analyzeConfig(config)
                    
                    // 日志记录配置文件摘要
                    logConfigSummary(config)
                    
                    // 检查未替换的模板标记
                    if (config.contains("{mainproxy}") || config.contains("{subproxy}")) {
                        Log.e("LeafVPN", "警告：配置中仍有未替换的占位符，可能导致服务异常")
                    }
                    
                    try {                      
                        // 启动 Leaf
                        Log.i("LeafVPN", "开始启动Leaf服务...")
                        
                        // 如果设置了用户数量上限，启动监控
                        if(GlobalVariables.wf_user_max_count != 0) {
                            // The monitor runs in its own new scope, not as a child of leafJob, so
                            // cancelling leafJob does not cancel it. It starts only when a nonzero
                            // user-count limit is set, and it starts before the blocking engine
                            // call.
                            CoroutineScope(Dispatchers.IO).launch {
                                monitorUserCount(this@LeafVpnService)
                            }
                        }

                        // Blocks this IO thread until the engine stops and returns its exit code.
                        // Nothing after this line runs while the VPN is up, including the masked
                        // config dump below.
                        val code = LeafJNI.startLeafWithConfig(config)
                        
                        // 记录日志
                        Log.d("LeafConfig", maskPasswords(config))
                        Log.d("LeafVPN", "Leaf exited with result code: $code")
                    } catch (e: Exception) {
                        // When the native start throws, a shutdown is attempted so a half-started
                        // engine is not left running. Either way, control then reaches the finally
                        // block.
                        Log.e("LeafVPN", "Leaf start failed: ${e.message}", e)
                        // Ensure cleanup on error
                        try {
                            LeafJNI.shutdownLeaf()
                        } catch (shutdownError: Exception) {
                            Log.w("LeafVPN", "Failed to shutdown Leaf after start failure: ${shutdownError.message}")
                        }
                    }
                } else {
                    Log.e("LeafVPN", "Failed to get TUN fd")
                    tunInterface?.close()
                    tunInterface = null
                }
            } catch (e: Exception) {
                // Also catches failures in generateLeafConfig, analyzeConfig and logConfigSummary,
                // which sit outside the inner try.
                Log.e("LeafVPN", "Leaf startup process failed: ${e.message}", e)
            } finally {
                // 本协程未被取消却走到结束时（Leaf退出或启动失败），视为异常结束并清理资源
                if (isActive) {
                    // isActive is still true when the run ended by itself, through engine exit, a
                    // start error or a null interface. It is false when onDestroy, forceCloseVpn
                    // or a new startLeaf cancelled leafJob. Only the first case shuts the engine
                    // down and stops the service here; the cancelling path does its own teardown.
                    Log.w("LeafVPN", "VPN协程异常结束，尝试清理资源")
                    try {
                        LeafJNI.shutdownLeaf()
                    } catch (e: Exception) {
                        Log.w("LeafVPN", "协程结束时无法关闭Leaf: ${e.message}")
                    }
                    // Requests that the service stop; when it is destroyed, onDestroy repeats
                    // shutdownLeaf, closes the interface object and marks the VPN not running.
                    stopSelf()
                }
            }
        }
    }

    // 日志中隐藏代理密码
    private fun maskPasswords(text: String): String =
        text.replace(Regex("password=[^,\\s]*"), "password=***")

    /**
     * Builds the engine config by plain string replacement on a template chosen from
     * GlobalVariables. The steps run in order: rules, the mmdb line, the tun descriptor, DNS mode,
     * the MainProxy/SubProxy lines, then GEOIP handling. Each step matches exact text, so a
     * template that spells a target differently passes through unchanged. For fd 57, every "xxaxx"
     * becomes 57 and "tun = auto" becomes "tun-fd = 57".
     */
    private fun generateLeafConfig(fd: Int): String {
        val sharedPref = applicationContext.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        
        // 初始化 MMDB 文件路径
        val mmdbPath = setupMmdbFile()
        
        // Empty when nothing was saved. In that case neither site nor default mode applies, and
        // the SaaS/custom path with its fallbacks is used.
        val nodeType = sharedPref.getString("selected_node_type", "")
        val isSiteMode = nodeType == "site"
        val isDefaultMode = nodeType == "default"
        
        Log.i("LeafVPN", "节点类型: $nodeType, 是否站点模式: $isSiteMode, 是否默认模式: $isDefaultMode")

        // Site mode always takes wf_SiteRule. Otherwise, wf_saas_rule_only == 1 picks
        // defaultRuleContent and any other value picks wf_CustomRule. Only the middle case gets
        // the {rules} and app-match edits below.
        var ruleConfig = when {
            isSiteMode -> GlobalVariables.wf_SiteRule
            GlobalVariables.wf_saas_rule_only == 1 -> {
                Log.i("LeafVPN", "使用默认规则内容模板, 长度: ${GlobalVariables.defaultRuleContent.length}")
                GlobalVariables.defaultRuleContent
            }
            else -> {
                Log.i("LeafVPN", "使用自定义规则内容模板, 长度: ${GlobalVariables.wf_CustomRule.length}")
                GlobalVariables.wf_CustomRule
            }
        }

        // 如果非 site + saas_rule_only=1 方案，需要将规则替换到规则内容
        if (!isSiteMode && GlobalVariables.wf_saas_rule_only == 1) {
            val saasRules = GlobalVariables.wf_saas_rules
            if (!saasRules.isNullOrEmpty()) {
                // Every {rules} marker receives the whole SaaS rule text. An empty or null list
                // still clears the marker, so the engine never sees it.
                ruleConfig = ruleConfig.replace("{rules}", saasRules)
                Log.i("LeafVPN", "使用SaaS规则替换{rules}，规则行数: ${saasRules.lines().size}")
            } else {
                ruleConfig = ruleConfig.replace("{rules}", "")
                Log.w("LeafVPN", "SaaS规则为空，使用空字符串替换{rules}")
            }
            
            // Check if app match is enabled and need special replacement
            Log.i("LeafVPN", "GlobalVariables.wf_AppMatch:" + GlobalVariables.wf_AppMatch)
            if (GlobalVariables.wf_AppMatch == 1) {
                // The catch-all rewrite matters later. Default mode turns "FINAL, ChainProxy" into
                // "FINAL, MainProxy", and the -direct sub-proxy types turn it into "FINAL,
                // SubProxy".
                ruleConfig = ruleConfig.replace("FINAL, Direct", "FINAL, ChainProxy")
            }
        }

        // 设置 MMDB 文件路径到配置中
        val configWithMmdb = if (mmdbPath != null) {
            // 使用相对路径，因为我们已经设置了工作目录并将文件复制到 filesDir 根目录
            val mmdbRelativePath = "geo.mmdb"
            // The mmdb line is inserted right after the literal "socks-port = 1086". A template
            // without that exact text gets no mmdb entry, even though the file was prepared.
            val replacedConfig = ruleConfig.replace("socks-port = 1086", "socks-port = 1086\nmmdb = $mmdbRelativePath")

            Log.i("LeafVPN", "✅ 设置MMDB文件路径: $mmdbRelativePath (相对路径)")
            replacedConfig
        } else {

            // A null path only drops the mmdb line; GEOIP handling later still runs the same way.
            Log.w("LeafVPN", "⚠️  MMDB文件复制失败，IP地理位置功能可能无法正常工作")
            ruleConfig
        }

        // 设置 TUN file descriptor (两个地方都要设置)
        val configWithFd = configWithMmdb
            .replace("xxaxx", fd.toString())
            .replace("tun = auto", "tun-fd = $fd")
            
        // 如果远程DNS功能启用，则使用always-fake-ip，否则使用always-real-ip
        val configWithDns = if (GlobalVariables.wf_remote_dns == "1") {
            // 启用远程DNS：使用always-fake-ip
            val configWithRemoteDns = configWithFd.replace("always-real-ip = *", "always-fake-ip = *")
            // Only the exact text "always-real-ip = *" is swapped, and the other branch does the
            // reverse. So whichever form the template carries, the result follows wf_remote_dns,
            // where only the string "1" counts as enabled.
            Log.i("LeafVPN", "远程DNS已启用，使用always-fake-ip")
            configWithRemoteDns
        } else {
            // 禁用远程DNS：使用always-real-ip（默认）
            val configWithLocalDns = configWithFd.replace("always-fake-ip = *", "always-real-ip = *")
            Log.i("LeafVPN", "远程DNS已禁用，使用always-real-ip")
            configWithLocalDns
        }
            
        // 补充代理配置
        val configWithProxy = when (nodeType) {
            "site" -> {
                // Site nodes are always written as trojan, using server, port and password from
                // preferences. Missing keys give empty fields, for example "trojan, , ,
                // password=".
                val server = sharedPref.getString("selected_node_server", "")
                val port = sharedPref.getString("selected_node_port", "")
                val username = sharedPref.getString("selected_node_username", "")
                val password = sharedPref.getString("selected_node_password", "")
                val cipher = sharedPref.getString("selected_node_cipher", "")

                // 替换 MainProxy 为包含完整信息的版本
                val mainProxyConfig = "trojan, $server, $port, password=$password"
                // Site mode ends here: there is no {subproxy} replacement and no rule rewrite. A
                // site template that carries {subproxy} keeps it and triggers the warning below.
                configWithDns.replace("{mainproxy}", mainProxyConfig)
            }

            else -> {
                // 主代理配置（从SaaS节点信息中获取）
                val proxyInfo = sharedPref.getString("selected_node_proxy_info", "")

                // MainProxy fallback order: a non-empty proxy_info as stored, then a trojan line
                // from the three saas_public values, then a line from server/port/password, then a
                // fixed ss line. The last three levels need all their fields non-empty.
                val mainProxyConfig = when {
                    // 如果有代理信息，直接使用
                    !proxyInfo.isNullOrEmpty() -> {
                        // maskPasswords replaces each password=... up to the next comma or
                        // whitespace with password=***. For example, "trojan, h, 443,
                        // password=abc, sni=x" is logged as "trojan, h, 443, password=***, sni=x".
                        // The unmasked text still goes into the config.
                        Log.i("LeafVPN", "设置 MainProxy: ${maskPasswords(proxyInfo)}")
                        proxyInfo
                    }

                    // 如果没有则尝试手动构建
                    else -> {
                        // 尝试从SaaS相关信息构建代理信息
                        val saasPublicIp = sharedPref.getString("selected_node_saas_public_ip", "")
                        val saasPublicPort = sharedPref.getString("selected_node_saas_public_port", "")
                        val saasPublicPassword = sharedPref.getString("selected_node_saas_public_password", "")

                        when {
                            // 如果有SaaS公网信息，构建 trojan 代理配置
                            !saasPublicIp.isNullOrEmpty() &&
                                    !saasPublicPort.isNullOrEmpty() &&
                                    !saasPublicPassword.isNullOrEmpty() -> {
                                val constructedProxyInfo =
                                    "trojan, $saasPublicIp, $saasPublicPort, password=$saasPublicPassword"
                                Log.i("LeafVPN", "手动构建 MainProxy: ${maskPasswords(constructedProxyInfo)}")
                                constructedProxyInfo
                            }

                            else -> {
                                // 直接使用服务器信息
                                val server = sharedPref.getString("selected_node_server", "")
                                val port = sharedPref.getString("selected_node_port", "")
                                val password = sharedPref.getString("selected_node_password", "")

                                if (!server.isNullOrEmpty() && !port.isNullOrEmpty() && !password.isNullOrEmpty()) {
                                   
                                    // 根据节点类型构建代理配置
                                    val directProxyConfig = when (nodeType) {
                                        "site" -> "trojan, $server, $port, password=$password"
                                        else -> "ss, $server, $port, password=$password, encrypt-method=aes-128-gcm"
                                    }
                                    Log.i("LeafVPN", "使用服务器信息作为 MainProxy: ${maskPasswords(directProxyConfig)}")
                                    directProxyConfig
                                } else {
                                    // 最终fallback到默认配置
                                    val defaultConfig =
                                        "ss, 203.0.113.10, 1234, password=YOUR_PROXY_PASSWORD, encrypt-method=aes-128-gcm"
                                    // The fixed fallback line is logged without maskPasswords.
                                    Log.e(
                                        "LeafVPN",
                                        "MainProxy 信息为空，使用默认配置: $defaultConfig"
                                    )
                                    defaultConfig
                                }
                            }
                        }
                    }
                }

                // Every {mainproxy} occurrence gets the single chosen line, with its password in
                // clear text inside the config string.
                val configWithMainProxy = configWithDns.replace("{mainproxy}", mainProxyConfig)

                // 检查是否是Default模式，有两种情况需要特殊处理
                val nodeType = sharedPref.getString("selected_node_type", "")
                Log.i("LeafVPN", "nodeType: $nodeType")
                val isSiteMode = nodeType == "site"
                
                // Default mode fills {subproxy} with a fixed trojan line and moves rule targets
                // from ChainProxy to MainProxy. Other configs that contain {subproxy} get a
                // SubProxy built from the selected node. Configs without the marker pass through
                // unchanged.
                val finalRuleConfig = if (nodeType == "default") {
                    // Default模式：设置SubProxy为无用内容，然后将规则中的ChainProxy改为MainProxy
                    val configWithSubProxy = configWithMainProxy
                        .replace("{subproxy}", "trojan, 1.1.1.1, 443, password=wanflow, tls-insecure=true")
                    Log.i("LeafVPN", "Default模式：设置默认无用SubProxy: trojan, 1.1.1.1, 443, password=wanflow, tls-insecure=true")
                    
                    // 逐行检查并修改规则中的ChainProxy为MainProxy
                    val lines = configWithSubProxy.lines()
                    // Only lines that mention IP-CIDR or DOMAIN and end in ChainProxy change.
                    // "DOMAIN-SUFFIX, x.test, ChainProxy" becomes "DOMAIN-SUFFIX, x.test,
                    // MainProxy", while a GEOIP line ending in ChainProxy stays as it is. The
                    // FINAL line is handled by the replace below.
                    val modifiedLines = lines.map { line ->
                        // 只处理IP-CIDR和DOMAIN规则
                        if ((line.contains("IP-CIDR") || line.contains("DOMAIN")) && line.trim().endsWith("ChainProxy")) {
                            // The pattern includes the comma and space. A line written
                            // "...,ChainProxy" without a space passes the endsWith test but is
                            // left unchanged.
                            line.replace(", ChainProxy", ", MainProxy")
                        } else {
                            line
                        }
                    }
                    // Rejoining with "\n" also turns any "\r\n" endings into "\n", because lines()
                    // splits on both.
                    val configWithFinalRule = modifiedLines.joinToString("\n")
                        .replace("FINAL, ChainProxy", "FINAL, MainProxy")
                    Log.i("LeafVPN", "Default模式：将规则中的ChainProxy替换为MainProxy")
                    configWithFinalRule
                } else if (!isSiteMode && configWithMainProxy.contains("{subproxy}")) {
                    // 非Default模式，且有SubProxy配置时，根据selected_node_type设置SubProxy
                    val selectedNodeType = sharedPref.getString("selected_node_type", "")
                    // These values feed the SubProxy line. For both ss kinds, cipher falls back to
                    // aes-128-gcm when null or empty, and an unknown node type yields a fixed ss
                    // line.
                    val server = sharedPref.getString("selected_node_server", "")
                    val port = sharedPref.getString("selected_node_port", "")
                    val username = sharedPref.getString("selected_node_username", "")
                    val password = sharedPref.getString("selected_node_password", "")
                    val cipher = sharedPref.getString("selected_node_cipher", "")

                    // 根据不同类型生成SubProxy配置
                    val subProxyConfig = when (selectedNodeType) {
                        "socks5" -> "socks, $server, $port, username=$username, password=$password"
                        "trojan" -> "trojan, $server, $port, password=$password"
                        "ss" -> "ss, $server, $port, password=$password, encrypt-method=${cipher.takeUnless { it.isNullOrEmpty() } ?: "aes-128-gcm"}"
                        "ss-direct" -> {
                            "ss, $server, $port, password=$password, encrypt-method=${cipher.takeUnless { it.isNullOrEmpty() } ?: "aes-128-gcm"}"
                        }
                        "socks5-direct" -> "socks, $server, $port, username=$username, password=$password"
                        else -> "ss, 203.0.113.10, 1234, password=YOUR_PROXY_PASSWORD, encrypt-method=aes-128-gcm"
                    }

                    // Example: for type "ss" with server h, port 8388, password p and an empty
                    // cipher, {subproxy} becomes "ss, h, 8388, password=p,
                    // encrypt-method=aes-128-gcm".
                    val configWithSubProxy = configWithMainProxy.replace("{subproxy}", subProxyConfig)
                    Log.i("LeafVPN", "设置 SubProxy: ${maskPasswords(subProxyConfig)}")

                    // 如果是 -direct 类型，需要修改详细规则中的 ChainProxy 为 SubProxy
                    if (selectedNodeType == "ss-direct" || selectedNodeType == "socks5-direct") {
                        // 类似default模式的处理方式，逐行检查并修改规则中的ChainProxy为SubProxy
                        val lines = configWithSubProxy.lines()
                        // The -direct types apply the same IP-CIDR/DOMAIN rewrite as default mode,
                        // but those rules and FINAL then name SubProxy instead of ChainProxy.
                        val modifiedLines = lines.map { line ->
                            // 只处理IP-CIDR和DOMAIN规则
                            if ((line.contains("IP-CIDR") || line.contains("DOMAIN")) && line.trim().endsWith("ChainProxy")) {
                                line.replace(", ChainProxy", ", SubProxy")
                            } else {
                                line
                            }
                        }
                        val configWithDirectSubProxy = modifiedLines.joinToString("\n")
                            .replace("FINAL, ChainProxy", "FINAL, SubProxy")
                        configWithDirectSubProxy
                    } else {
                        configWithSubProxy
                    }
                } else {
                    // 没有SubProxy配置的情况（site模式或其他情况）
                    configWithMainProxy
                }
                
                finalRuleConfig
            }
        }
        
        // 检查模板占位符是否被正确替换
        if (configWithProxy.contains("{mainproxy}") || configWithProxy.contains("{subproxy}")) {
            // A leftover marker reaches the engine as raw text; the start goes ahead anyway, and
            // startLeaf repeats this check.
            Log.e("LeafVPN", "警告：配置中仍有未替换的占位符")
        }

        // 🔧 根据智能分流设置动态替换GEOIP规则
        val routedConfig = handleSmartRouting(configWithProxy)

        // 验证替换结果
        Log.i("LeafVPN", "生成的配置文件总长度: ${routedConfig.length}字符, 行数: ${routedConfig.lines().size}行")
        
        return routedConfig
    }
    
    /**
     * 处理智能分流功能 - 动态替换或移除GEOIP规则
     * @param config 当前配置内容
     * @return 处理后的配置内容
     */
    private fun handleSmartRouting(config: String): String {
        // When enabled, every exact "GEOIP,CN,Direct" is replaced by the rule text from
        // ChinaIPExtractor. If that text is empty or the call throws, the input comes back
        // unchanged. When disabled, every occurrence is deleted. The match is exact, so "GEOIP,
        // CN, Direct" with spaces is left alone in both cases.
        val sharedPref = applicationContext.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // Defaults to false when never stored, so by default the GEOIP rule is removed.
        val smartRoutingEnabled = sharedPref.getBoolean("smart_routing_enabled", false)
        
        return if (smartRoutingEnabled) {
            Log.i("LeafVPN", "🧠 智能分流已启用，开始替换GEOIP规则...")
            try {
                // 获取中国IP段规则
                val chinaIPRules = ChinaIPExtractor.getChinaIPRules(applicationContext)
                
                if (chinaIPRules.isNotEmpty()) {
                    // 替换原有的GEOIP,CN,Direct规则
                    val originalGeoIPRule = "GEOIP,CN,Direct"
                    // replace covers all occurrences, so a template with the GEOIP rule in two
                    // places receives the full rule list twice.
                    val replacedConfig = config.replace(originalGeoIPRule, chinaIPRules)
                    
                    // Counts the lines of the inserted text, including a trailing empty line when
                    // the text ends with a newline; the count is used only for logging.
                    val chinaRuleCount = chinaIPRules.lines().size
                    Log.i("LeafVPN", "✅ 智能分流替换完成，已替换为${chinaRuleCount}条中国IP段规则")
                    Log.i("LeafVPN", "📊 配置文件大小变化: ${config.length} -> ${replacedConfig.length} 字符")
                    
                    // 验证替换结果 - 记录详细的替换信息
                    Log.i("LeafVPN", "🔍 替换详情:")
                    Log.i("LeafVPN", "   - 原始规则: $originalGeoIPRule")
                    Log.i("LeafVPN", "   - 替换为前5条IP段:")
                    val previewRules = chinaIPRules.lines().take(5)
                    previewRules.forEachIndexed { index, rule ->
                        Log.i("LeafVPN", "     ${index + 1}. $rule")
                    }
                    if (chinaRuleCount > 5) {
                        Log.i("LeafVPN", "     ... 还有${chinaRuleCount - 5}条规则")
                    }
                    
                    val stillContainsOriginal = replacedConfig.contains(originalGeoIPRule)
                    // Checks one fixed rule text for the log line only; the result does not change
                    // what is returned.
                    val containsNewRules = replacedConfig.contains("IP-CIDR, 1.0.1.0/24, Direct") // 检查是否包含第一条IP段
                    Log.i("LeafVPN", "🔍 替换验证:")
                    Log.i("LeafVPN", "   - 仍包含原GEOIP规则: $stillContainsOriginal")
                    Log.i("LeafVPN", "   - 包含新IP规则: $containsNewRules")
                    
                    replacedConfig
                } else {
                    Log.w("LeafVPN", "⚠️ 中国IP段规则为空，保持原始GEOIP规则")
                    config
                }
            } catch (e: Exception) {
                Log.e("LeafVPN", "❌ 智能分流处理失败: ${e.message}", e)
                config // 出错时返回原始配置
            }
        } else {
            Log.i("LeafVPN", "🔄 智能分流已禁用，移除GEOIP规则...")
            // 移除GEOIP规则（注意可能有末尾换行符）
            val geoIPRule = "GEOIP,CN,Direct"
            // Removing "GEOIP,CN,Direct\n" first drops the rule together with its line break. The
            // second pass catches the rule at the very end of the text, or before "\r\n", where an
            // empty line is left behind.
            val configWithoutGeoIP = config
                .replace("$geoIPRule\n", "") // 先尝试去掉换行符
                .replace(geoIPRule, "") // 再处理无 \n 的情况
            
            Log.i("LeafVPN", "✅ 已移除GEOIP规则")
            Log.i("LeafVPN", "📊 配置文件大小变化: ${config.length} -> ${configWithoutGeoIP.length} 字符")
            configWithoutGeoIP
        }
    }

    /**
     * Teardown order: stop the report timer, queue the disconnected report, cancel the coroutine,
     * shut the engine down, close the interface object, then establish and close a throwaway
     * interface and mark the state not running. Each step catches its own exception, so one
     * failure does not skip the rest.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i("LeafVPN", "Stopping Leaf and VPN")
        
        // 停止流量上报定时器
        trafficReportTimer?.cancel()
        trafficReportTimer = null
        
        // 发送断开连接状态上报
        if(GlobalVariables.wf_user_max_count != 0) {
            // Runs on a new IO coroutine that is not awaited, so it sends whatever
            // previousTxBytes/previousRxBytes hold when it runs. forceCloseVpn sends the same
            // report with no user-count condition, so a forced close followed by destruction can
            // send it twice.
            sendDisconnectedStatusReport("服务销毁")
        }

        // 确保服务本身正确停止
        leafJob?.cancel()
        // Once shutdownLeaf below makes the blocking native call return, the coroutine's finally
        // sees the cancellation and skips its own stopSelf.
        leafJob = null
        
        // 首先尝试通过JNI关闭Leaf引擎
        try {
            LeafJNI.shutdownLeaf()
            Log.i("LeafVPN", "Leaf shutdown called via JNI")
        } catch (e: Exception) {
            Log.w("LeafVPN", "Leaf shutdown JNI call failed: ${e.message}")
        }
        
        // 关闭VPN接口
        try {
            if (tunInterface != null) {
                tunInterface?.close()
                Log.i("LeafVPN", "TUN interface closed")
            } else {
                Log.w("LeafVPN", "TUN interface was null on destroy")
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "TUN close error: ${e.message}")
        }
        tunInterface = null
        
        // 强制断开所有VPN连接
        try {
            protect(0) // 移除VPN保护
            Log.i("LeafVPN", "VPN protection removed")
        } catch (e: Exception) {
            Log.w("LeafVPN", "Failed to remove VPN protection: ${e.message}")
        }
        
        // 🔧 立即建立一个临时VPN接管系统网络，然后立即关闭，这样能更有效地确保VPN断开
        try {
            // The throwaway interface has no address and no route. If establish throws or returns
            // null, this is only logged, and the state is still set to not running.
            val tempBuilder = Builder().setSession("Leaf VPN Terminator")
            val tempInterface = tempBuilder.establish()
            if (tempInterface != null) {
                tempInterface.close()
                Log.i("LeafVPN", "Created and closed temporary VPN interface to ensure release")
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "Failed to ensure VPN resource release: ${e.message}")
        }
        
        // 设置VPN状态为未运行
        VpnStateManager.setVpnRunning(false)
        Log.i("LeafVPN", "LeafVpnService fully destroyed")
    }

    /**
     * Two actions go straight to teardown and return START_NOT_STICKY. Any other intent runs
     * startLeaf and marks the VPN running at once, before the interface exists or the engine has
     * started.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("LeafVPN", "LeafVpnService 启动命令已收到: ${intent?.action}")
        
        if (intent?.action == "FORCE_CLOSE_VPN") {
            // 强制关闭VPN
            Log.i("LeafVPN", "收到强制关闭VPN命令")
            forceCloseVpn()
            return START_NOT_STICKY
        } else if (intent?.action == "TEMP_RESET_VPN") {
            // 临时重置VPN状态
            Log.i("LeafVPN", "收到临时重置VPN命令")
            resetVpnState()
            return START_NOT_STICKY
        }
        
        startLeaf()
        VpnStateManager.setVpnRunning(true)
        // START_STICKY lets the system recreate the service after it is killed. That re-enters
        // here with a null intent, whose null action falls through to startLeaf and a new session.
        return START_STICKY
    }
    
    // 重置VPN状态并停止服务
    private fun resetVpnState() {
        // Leaves leafJob, the engine and the timer alone. It establishes and closes a temporary
        // IPv4-only interface with a single /32 address, marks the state not running and calls
        // stopSelf, leaving the rest to onDestroy.
        Log.i("LeafVPN", "执行VPN状态重置")
        
        try {
            // 创建一个临时VPN连接来重置状态
            val tempBuilder = Builder()
                .setSession("WanFlow Reset")
                .addAddress("192.168.77.77", 32)
                .allowFamily(OsConstants.AF_INET)
            
            val tempInterface = tempBuilder.establish()
            if (tempInterface != null) {
                Log.i("LeafVPN", "创建了临时VPN接口")
                
                // 立即关闭它，这会触发系统VPN断开状态
                tempInterface.close()
                Log.i("LeafVPN", "已关闭临时VPN接口")
            } else {
                Log.w("LeafVPN", "无法创建临时VPN接口")
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "创建临时接口失败: ${e.message}")
        }
        
        // 更新VPN状态为未运行
        VpnStateManager.setVpnRunning(false)
        
        // 停止服务
        stopSelf()
        Log.i("LeafVPN", "VPN状态重置完成")
    }
    
    // 强制关闭VPN连接
    private fun forceCloseVpn() {
        // Runs the same steps as onDestroy inline and in the same order, but sends the
        // disconnected report unconditionally and ends with stopSelf. When onDestroy follows, it
        // repeats the steps on fields already cleared, so shutdownLeaf and the throwaway interface
        // each run twice in total.
        Log.i("LeafVPN", "执行强制关闭VPN")
        
        // 停止流量上报定时器
        trafficReportTimer?.cancel()
        trafficReportTimer = null
        
        // 发送断开连接状态上报（在销毁服务前）
        sendDisconnectedStatusReport("强制关闭VPN")
        
        // 取消所有协程
        try {
            leafJob?.cancel()
            leafJob = null
            Log.i("LeafVPN", "已取消所有协程")
        } catch (e: Exception) {
            Log.w("LeafVPN", "取消协程时出错: ${e.message}")
        }
        
        // 通过JNI强制关闭Leaf
        try {
            LeafJNI.shutdownLeaf()
            Log.i("LeafVPN", "已通过JNI关闭Leaf")
        } catch (e: Exception) {
            Log.w("LeafVPN", "通过JNI关闭Leaf失败: ${e.message}")
        }
        
        // 强制关闭TUN接口
        try {
            tunInterface?.close()
            tunInterface = null
            Log.i("LeafVPN", "已关闭TUN接口")
        } catch (e: Exception) {
            Log.w("LeafVPN", "关闭TUN接口失败: ${e.message}")
        }
        
        // 强制关闭VPN连接
        try {
            protect(0) // 移除VPN保护
            Log.i("LeafVPN", "已移除VPN保护")
        } catch (e: Exception) {
            Log.w("LeafVPN", "移除VPN保护失败: ${e.message}")
        }
        
        // 创建一个临时的隐藏VPN接口来“接管”系统网络接口，然后立即关闭
        // 这样系统会认为VPN已断开
        try {
            val builder = Builder()
                .setSession("WanFlow Temp")
            
            val tempVpnInterface = builder.establish()
            if (tempVpnInterface != null) {
                tempVpnInterface.close()
                Log.i("LeafVPN", "已创建并关闭临时VPN接口")
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "创建临时接口失败: ${e.message}")
        }
        
        // 设置VPN状态为未运行
        VpnStateManager.setVpnRunning(false)
        
        // 停止服务
        stopSelf()
        
        Log.i("LeafVPN", "强制关闭VPN完成，服务已停止")
    }
    
    // 分析配置文件结构，返回各个段和它们的行数
    private fun analyzeConfig(config: String): Map<String, Int> {
        // Counts each known section's header plus its non-blank lines. Lines before the first
        // header are ignored. Unknown headers such as [Host] count as ordinary lines of the
        // current section, and a repeated header overwrites the earlier count. Example:
        // "[General]", "loglevel = info", "", "[Rule]", "FINAL, Direct" gives General=2 and
        // Rule=2.
        val sections = mutableMapOf<String, Int>()
        var currentSection = ""
        var sectionLines = 0
        config.lines().forEach { line ->
            when {
                line.startsWith("[General]") -> {
                    if (currentSection.isNotEmpty()) sections[currentSection] = sectionLines
                    currentSection = "General"
                    sectionLines = 1
                }
                line.startsWith("[Proxy]") -> {
                    if (currentSection.isNotEmpty()) sections[currentSection] = sectionLines
                    currentSection = "Proxy"
                    sectionLines = 1
                }
                line.startsWith("[Proxy Group]") -> {
                    if (currentSection.isNotEmpty()) sections[currentSection] = sectionLines
                    currentSection = "Proxy Group"
                    sectionLines = 1
                }
                line.startsWith("[Rule]") -> {
                    if (currentSection.isNotEmpty()) sections[currentSection] = sectionLines
                    currentSection = "Rule"
                    sectionLines = 1
                }
                else -> {
                    if (line.trim().isNotEmpty()) sectionLines++
                }
            }
        }
        if (currentSection.isNotEmpty()) sections[currentSection] = sectionLines
        return sections
    }
    
    // 详细日志记录摘要信息，避免 Logcat 截断
    private fun logConfigSummary(config: String) {
        val configLines = config.lines()
        val totalLines = configLines.size

        Log.i("LeafVPN", "===============================================")
        Log.i("LeafVPN", "====== 配置文件摘要信息 (总行数: $totalLines) ======")
        Log.i("LeafVPN", "===============================================")
        
        // 显示前50行
        Log.i("LeafVPN", "---- 配置文件前50行 ----")
        configLines.take(50).forEachIndexed { index, line ->
            Log.i("LeafVPN", "${index+1}: ${maskPasswords(line)}")
        }
        
        // 如果文件超过60行，显示省略信息
        if (totalLines > 60) {
            Log.i("LeafVPN", "...（中间省略${totalLines - 60}行）...")
        }
        
        // 显示后10行
        if (totalLines > 50) {
            Log.i("LeafVPN", "---- 配置文件最后10行 ----")
            configLines.takeLast(10).forEachIndexed { index, line ->
                Log.i("LeafVPN", "${totalLines - 10 + index + 1}: ${maskPasswords(line)}")
            }
        }
        
        // 显示关键配置区块
        Log.i("LeafVPN", "---- 关键配置信息 ----")
        
        // 寻找关键配置 tun-fd 或 dns-server 相关行
        val keyConfigs = configLines.filter { 
            // tun-fd must start the line, but dns-server may appear anywhere in it, so an indented
            // tun-fd line is not listed.
            it.startsWith("tun-fd") || it.contains("dns-server") 
        }
        keyConfigs.forEach { Log.i("LeafVPN", "关键配置: ${maskPasswords(it)}") }
        
        // 寻找代理配置
        val proxyConfigs = configLines.filter {
            it.contains("MainProxy =") || it.contains("SubProxy =")
        }
        proxyConfigs.forEach { Log.i("LeafVPN", "代理配置: ${maskPasswords(it)}") }

        Log.i("LeafVPN", "===============================================")
        Log.i("LeafVPN", "============= 配置文件摘要信息结束 ==============")
        Log.i("LeafVPN", "===============================================")
    }
    
    /**
     * 设置 MMDB 文件 - 从 assets 复制到应用私有目录
     * Assets 中的文件可能被压缩，需要复制到可正常访问的实际文件系统中
     */
    private fun setupMmdbFile(): String? {
        // Reuses filesDir/geo.mmdb when it exists and is larger than 1000 bytes. Otherwise it
        // copies the first asset found among geo.mmdb, Country.mmdb and GeoLite2-Country.mmdb, in
        // that order, to that path. A leftover 500-byte file is deleted and copied again. The
        // result is the absolute path or null, and generateLeafConfig only tests it for null.
        Log.i("LeafVPN", "开始准备GeoMMDB文件...")
        
        return try {
            val targetFile = File(applicationContext.filesDir, "geo.mmdb")
            Log.i("LeafVPN", "目标文件路径: ${targetFile.absolutePath}")
            
            // 如果文件已存在且大小合理，直接返回路径
            if (targetFile.exists() && targetFile.length() > 1000) {  // 文件大小合理（至少1KB）
                Log.i("LeafVPN", "✅ geo.mmdb文件已存在，大小: ${targetFile.length()} 字节")
                return targetFile.absolutePath
            }
            
            // 从 assets 中获取文件列表，查找 MMDB 文件
            val assetsList = applicationContext.assets.list("") ?: arrayOf()
            
            // 查找可能的MMDB文件名（支持多种命名方式）
            val mmdbAssetName = when {
                assetsList.contains("geo.mmdb") -> "geo.mmdb"
                assetsList.contains("Country.mmdb") -> "Country.mmdb"
                assetsList.contains("GeoLite2-Country.mmdb") -> "GeoLite2-Country.mmdb"
                else -> {
                    Log.e("LeafVPN", "❌ GeoMMDB文件未在assets中找到")
                    Log.i("LeafVPN", "assets中的文件列表: ${assetsList.contentToString()}")
                    return null
                }
            }
            
            Log.i("LeafVPN", "找到MMDB资源文件: $mmdbAssetName")
            
            // 如果目标文件已存在，先删除
            if (targetFile.exists()) {
                // A failed delete does not stop the copy, because FileOutputStream truncates the
                // file when it opens it.
                if (targetFile.delete()) {
                    Log.i("LeafVPN", "已删除现有的geo.mmdb文件")
                } else {
                    Log.w("LeafVPN", "删除现有geo.mmdb文件失败，尝试覆盖")
                }
            }
            
            // 将 MMDB 文件从 assets 复制到应用私有存储
            applicationContext.assets.open(mmdbAssetName).use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            
            // 验证复制结果
            if (targetFile.exists() && targetFile.length() > 0) {
                Log.i("LeafVPN", "✅ 成功复制geo.mmdb到: ${targetFile.absolutePath}")
                Log.i("LeafVPN", "文件大小: ${targetFile.length()} 字节")
                // 返回文件的绝对路径
                targetFile.absolutePath
            } else {
                Log.e("LeafVPN", "❌ 复制geo.mmdb文件失败或文件为空")
                null
            }
            
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is a subclass of IOException, so it must come first to get its
            // own message. Every failure returns null, and the config is then built without an
            // mmdb line.
            Log.e("LeafVPN", "❌ 未找到MMDB资源文件: ${e.message}")
            null
        } catch (e: IOException) {
            Log.e("LeafVPN", "❌ 复制MMDB文件时IO异常: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e("LeafVPN", "❌ 准备geo.mmdb文件时发生异常: ${e.message}", e)
            null
        }
    }
    
    // ==================== 流量统计和上报相关方法 ====================
    
    // 初始化上报参数（在VPN启动时获取全局变量中已保存的值）
    private fun initializeReportParameters() {
        // Runs on each startLeaf call. Every start gets a new session UUID, the copied identifiers
        // reflect GlobalVariables at that moment, and sessionStartTime is reset; the traffic
        // baselines are not reset.
        val sharedPref = applicationContext.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        
        // 直接使用全局变量中已保存的值
        reportUID = GlobalVariables.wf_uid
        reportUUID = GlobalVariables.wf_uuid
        
        // 生成唯一的会话ID（每次加速会话都不同）
        reportSession = UUID.randomUUID().toString()
        
        // 直接使用全局变量中已配置好的device name、saas id、proxy id
        reportSaasId = GlobalVariables.wf_selectSaaSID
        reportProxyId = GlobalVariables.wf_selectServerID
        reportDeviceName = GlobalVariables.wf_devicename
        
        // 记录会话开始时间
        sessionStartTime = Date()
        
        Log.i("LeafVPN", "🔧 VPN配置参数:")
        Log.i("LeafVPN", "   - UID: ${GlobalVariables.wf_uid}")
        Log.i("LeafVPN", "   - UUID: ${GlobalVariables.wf_uuid}")
        Log.i("LeafVPN", "   - 🆔 新会话ID: $reportSession (本次加速会话唯一标识)")
        Log.i("LeafVPN", "   - 设备名称: ${GlobalVariables.wf_devicename}")
        Log.i("LeafVPN", "   - SaaS ID: ${GlobalVariables.wf_selectSaaSID}")
        Log.i("LeafVPN", "   - 代理服务器ID: ${GlobalVariables.wf_selectServerID}")
    }
    
    // 获取当前网络类型
    internal fun getCurrentNetworkType(): String {
        // Classifies the active network by transport: WiFi first, then cellular, then ethernet. No
        // active network, null capabilities or any exception all give the unknown label, which
        // ends up only in report log text.
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            
            when {
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "蜂窝网络"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "有线网络"
                else -> "未知网络"
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "获取网络类型失败: ${e.message}")
            "未知网络"
        }
    }
    
    // 获取真实的内网IP地址（非VPN接口）
    private fun getRealInternalIP(): String {
        // Returns the first IPv4 address that is up, not loopback and not link-local, on an
        // interface not named tun* or ppp*. Interfaces are scanned in the order the system lists
        // them. The private-range test only picks the log message: an address starting "100." is
        // still returned by the second branch. Returns "unknown" when nothing qualifies or
        // enumeration throws.
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (intf in interfaces) {
                // 跳过VPN相关接口
                if (intf.isLoopback || intf.name.startsWith("tun") || intf.name.startsWith("ppp")) {
                    continue
                }
                
                if (!intf.isUp) continue
                
                val addresses = intf.inetAddresses
                for (addr in addresses) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address && !addr.isLinkLocalAddress) {
                        // 统一获取第一个有效的内网IP
                        val ip = addr.hostAddress
                        Log.i("LeafVPN", "🌐 发现网络接口: ${intf.name} -> IP: $ip")
                        if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10.") || 
                                            ip.startsWith("172.16.") || ip.startsWith("172.17.") || 
                                            ip.startsWith("172.18.") || ip.startsWith("172.19.") || 
                                            ip.startsWith("172.20.") || ip.startsWith("172.21.") || 
                                            ip.startsWith("172.22.") || ip.startsWith("172.23.") || 
                                            ip.startsWith("172.24.") || ip.startsWith("172.25.") || 
                                            ip.startsWith("172.26.") || ip.startsWith("172.27.") || 
                                            ip.startsWith("172.28.") || ip.startsWith("172.29.") || 
                                            ip.startsWith("172.30.") || ip.startsWith("172.31."))) {
                            Log.i("LeafVPN", "✅ 获取到内网IP地址: $ip (接口: ${intf.name})")
                            return ip
                        } else if (ip != null && !ip.startsWith("127.")) {
                            Log.i("LeafVPN", "✅ 获取到网络IP地址: $ip (接口: ${intf.name})")
                            return ip
                        }
                    }
                }
            }
            Log.w("LeafVPN", "⚠️ 未找到有效的内网IP地址，使用默认值")
            "unknown"
        } catch (e: Exception) {
            Log.e("LeafVPN", "❌ 获取内网IP地址失败: ${e.message}", e)
            "unknown"
        }
    }
    
    // 获取网络流量统计
    private fun getCurrentNetworkStats(): Pair<Long, Long> {
        // Reads the first /proc/net/dev line whose name starts with "tun" and returns (tx, rx)
        // cumulative bytes; a missing file, line or number gives (0, 0). For "tun0: 1500 10 0 0 0
        // 0 0 0 3000 12 ...", the fields after the colon give rx 1500 at index 0 and tx 3000 at
        // index 8.
        var txBytes = 0L
        var rxBytes = 0L
        
        try {
            // 尝试从系统获取网络统计信息
            val netStatsFile = File("/proc/net/dev")
            if (netStatsFile.exists()) {
                netStatsFile.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        // 查找tun接口的流量统计
                        if (line.trim().startsWith("tun") && line.contains(":")) {
                            // The name ends at the first colon. trim covers both "tun0: 1500" and
                            // "tun0:1500", so index 0 is always the receive byte count.
                            val parts = line.split(":")
                            if (parts.size >= 2) {
                                val stats = parts[1].trim().split("\\s+".toRegex())
                                if (stats.size >= 9) {
                                    // 接收字节 (第1列) 发送字节 (第9列)
                                    rxBytes = stats[0].toLongOrNull() ?: 0L
                                    txBytes = stats[8].toLongOrNull() ?: 0L
                                    Log.i("LeafVPN", "📊 VPN接口流量 - TX: ${formatBytes(txBytes)}, RX: ${formatBytes(rxBytes)}")
                                    break
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("LeafVPN", "获取网络流量统计失败: ${e.message}")
        }
        
        if (txBytes == 0L && rxBytes == 0L) {
            Log.w("LeafVPN", "⚠️ 无法获取VPN流量数据，返回0值")
        }
        
        return Pair(txBytes, rxBytes)
    }

    
    // 发送状态上报到服务器
    internal fun sendStatusReport(status: String, trafficUp: Long, trafficDown: Long, logs: String) {
             // Fire-and-forget: the POST runs on a new IO coroutine not tied to leafJob, so it can
             // outlive the VPN run, and the caller never learns the outcome. The JSON body holds
             // ids from GlobalVariables, reportSession, status, both traffic numbers, the local
             // IPv4 address and the log text. Connect and read timeouts are 10 seconds each.
             CoroutineScope(Dispatchers.IO).launch {
            try {
                // 创建连接
                val url = URL("https://api.status-report.example/api/app-client/status-logs")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"               
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                // 获取真实内网IP
                val internalIP = getRealInternalIP()
                
                // 📋 直接使用全局变量中已配置好的参数构建JSON载荷
                val payload = JSONObject().apply {
                    put("uid", GlobalVariables.wf_uid)
                    put("uuid", GlobalVariables.wf_uuid)
                    put("session", reportSession)
                    put("status", status)
                    put("traffic_up", trafficUp)
                    put("traffic_down", trafficDown)
                    put("internal_ip", internalIP)
                    put("device_name", GlobalVariables.wf_devicename)
                    put("saas_id", GlobalVariables.wf_selectSaaSID)
                    put("proxy_id", GlobalVariables.wf_selectServerID)
                    put("logs", logs)
                }
                
                // 详细记录上报的所有参数
                Log.i("LeafVPN", "📤 开始发送状态上报:")
                Log.i("LeafVPN", "   - URL: ${url}")
                Log.i("LeafVPN", "   - 状态: $status")
                Log.i("LeafVPN", "   - UID: ${GlobalVariables.wf_uid}")
                Log.i("LeafVPN", "   - UUID: ${GlobalVariables.wf_uuid}")
                Log.i("LeafVPN", "   - Session: $reportSession")
                Log.i("LeafVPN", "   - 上传流量: ${formatBytes(trafficUp)}")
                Log.i("LeafVPN", "   - 下载流量: ${formatBytes(trafficDown)}")
                Log.i("LeafVPN", "   - 内网IP: $internalIP")
                Log.i("LeafVPN", "   - 设备名称: ${GlobalVariables.wf_devicename}")
                Log.i("LeafVPN", "   - SaaS ID: ${GlobalVariables.wf_selectSaaSID}")
                Log.i("LeafVPN", "   - 代理ID: ${GlobalVariables.wf_selectServerID}")
                Log.i("LeafVPN", "   - 日志信息: $logs")
                
                // 发送数据
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()
                
                // Reading responseCode waits for the server's reply; any status other than 200 is
                // only logged.
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    Log.i("LeafVPN", "✅ 状态上报成功: $status (HTTP $responseCode)")
                } else {
                    Log.w("LeafVPN", "❌ 状态上报失败: $status (HTTP $responseCode)")
                }
                
                // 可选：读取响应内容用于调试
                try {
                    // For 4xx/5xx replies, HttpURLConnection.getInputStream throws, so in that
                    // case the body is read from errorStream. errorStream can be null, which gives
                    // the fixed text.
                    val responseText = if (responseCode == 200 && connection.inputStream != null) {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无响应内容"
                    }
                    if (responseText.isNotEmpty()) {
                        Log.d("LeafVPN", "📄 服务器响应: $responseText")
                    }
                } catch (e: Exception) {
                    Log.w("LeafVPN", "读取响应内容失败: ${e.message}")
                }
                
                connection.disconnect()
                Log.d("LeafVPN", "🔚 状态上报请求结束")
                
            } catch (e: Exception) {
                Log.e("LeafVPN", "❌ 状态上报失败: ${e.message}", e)
                Log.e("LeafVPN", "   - 状态: $status")
                Log.e("LeafVPN", "   - 上传流量: ${formatBytes(trafficUp)}")
                Log.e("LeafVPN", "   - 下载流量: ${formatBytes(trafficDown)}")
                Log.e("LeafVPN", "   - 日志信息: $logs")
            }
        }
    }
    
    // 发送断开连接状态上报
    private fun sendDisconnectedStatusReport(reason: String) {
               // Works like sendStatusReport, with these differences: 5-second timeouts, status
               // fixed to disconnected, external_ip set to "unknown", and the reason plus network
               // type as logs. Its traffic fields are the last sampled cumulative counters, not a
               // fresh read, so traffic since the last timer run is not included.
               CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取当前网络类型
                val networkType = getCurrentNetworkType()
                
                // 构建包含断开原因和网络类型的website值
                val websiteValue = "SaaS加速停止: $reason ($networkType)"
                
                // 获取真实内网IP
                val internalIP = getRealInternalIP()
                
                // 创建连接
                Log.i("LeafVPN", "🔄 开始发送断开连接状态报告: $websiteValue")
                val url = URL("https://api.status-report.example/api/app-client/status-logs")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"           
                    
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // 构建JSON载荷，强制设置status为disconnected
                val payload = JSONObject().apply {
                    put("uid", GlobalVariables.wf_uid)
                    put("uuid", GlobalVariables.wf_uuid)
                    put("session", reportSession)
                    put("status", "disconnected")
                    put("traffic_up", previousTxBytes)
                    put("traffic_down", previousRxBytes)
                    put("external_ip", "unknown")
                    put("internal_ip", internalIP)
                    put("device_name", GlobalVariables.wf_devicename)
                    put("saas_id", GlobalVariables.wf_selectSaaSID)
                    put("proxy_id", GlobalVariables.wf_selectServerID)
                    put("logs", websiteValue)
                }
                
                // 详细记录断开连接上报的所有参数
                Log.i("LeafVPN", "📤 断开连接状态上报详情:")
                Log.i("LeafVPN", "   - URL: ${url}")
                Log.i("LeafVPN", "   - 状态: disconnected")
                Log.i("LeafVPN", "   - 断开原因: $reason")
                Log.i("LeafVPN", "   - UID: ${GlobalVariables.wf_uid}")
                Log.i("LeafVPN", "   - UUID: ${GlobalVariables.wf_uuid}")
                Log.i("LeafVPN", "   - Session: $reportSession")
                Log.i("LeafVPN", "   - 累计上传流量: ${formatBytes(previousTxBytes)}")
                Log.i("LeafVPN", "   - 累计下载流量: ${formatBytes(previousRxBytes)}")
                Log.i("LeafVPN", "   - 内网IP: $internalIP")
                Log.i("LeafVPN", "   - 设备名称: ${GlobalVariables.wf_devicename}")
                Log.i("LeafVPN", "   - SaaS ID: ${GlobalVariables.wf_selectSaaSID}")
                Log.i("LeafVPN", "   - 代理ID: ${GlobalVariables.wf_selectServerID}")
                Log.i("LeafVPN", "   - 日志信息: $websiteValue")
                
                // 发送数据
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()
                
                // 尝试读取响应
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    Log.i("LeafVPN", "✅ 断开连接状态上报成功 (HTTP $responseCode)")
                } else {
                    Log.w("LeafVPN", "❌ 断开连接状态上报失败 (HTTP $responseCode)")
                }
                
                // 可选：读取响应内容用于调试
                try {
                    val responseText = if (responseCode == 200 && connection.inputStream != null) {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "无响应内容"
                    }
                    if (responseText.isNotEmpty()) {
                        Log.d("LeafVPN", "📄 断开连接上报服务器响应: $responseText")
                    }
                } catch (e: Exception) {
                    Log.w("LeafVPN", "读取断开连接上报响应内容失败: ${e.message}")
                }
                
                connection.disconnect()
                Log.d("LeafVPN", "🔚 断开连接状态上报请求结束")
                
            } catch (e: Exception) {
                Log.e("LeafVPN", "❌ 断开连接状态上报失败: ${e.message}", e)
                Log.e("LeafVPN", "   - 断开原因: $reason")
                Log.e("LeafVPN", "   - 累计上传流量: ${formatBytes(previousTxBytes)}")
                Log.e("LeafVPN", "   - 累计下载流量: ${formatBytes(previousRxBytes)}")
            }
        }
    }
    
    // 启动定时流量上报
    internal fun startTrafficReportTimer() {
        // Creates a new Timer with its own background thread. reportTrafficUsage therefore runs on
        // that thread, not on the main thread, and onDestroy and forceCloseVpn stop it through the
        // field.
        try {
            trafficReportTimer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // scheduleAtFixedRate catches up after a delayed run, so several reports
                        // can fire back to back if the timer thread was stalled.
                        reportTrafficUsage()
                    }
                }, 300000, 300000) // 延迟5分钟，然后每5分钟执行一次
            }
            Log.i("LeafVPN", "✅ 定时上报器已启动，每5分钟上报一次")
        } catch (e: Exception) {
            Log.e("LeafVPN", "❌ 启动定时上报器失败: ${e.message}", e)
        }
    }
    
    // 定时流量上报
    private fun reportTrafficUsage() {
        // Turns cumulative tun counters into per-period amounts: a previous value of 1000 and a
        // current value of 1500 report 500. If the counter went down, for example from 1000 to 200
        // after the interface was recreated, the full 200 is reported. A failed read returns (0,
        // 0), which counts as a drop: 0 is reported and the baseline becomes 0, so the next good
        // read reports the whole cumulative count.
        try {
            Log.i("LeafVPN", "⏰ 开始执行定期流量上报...")
            
            // 直接获取VPN流量统计信息
            val vpnTrafficStats = getCurrentNetworkStats()
            val currentTx = vpnTrafficStats.first     // VPN接口发送的总字节（上传流量）
            val currentRx = vpnTrafficStats.second    // VPN接口接收的总字节（下载流量）
            
            // 计算增量
            val trafficUp = if (currentTx >= previousTxBytes) {
                currentTx - previousTxBytes
            } else {
                currentTx // 如果有复位，使用当前值
            }
            
            val trafficDown = if (currentRx >= previousRxBytes) {
                currentRx - previousRxBytes
            } else {
                currentRx // 如果有复位，使用当前值
            }
            
            // 更新上次统计值
            previousTxBytes = currentTx
            previousRxBytes = currentRx
            
            // 详细记录流量统计信息
            Log.i("LeafVPN", "📊 定期流量统计详情:")
            Log.i("LeafVPN", "   - 本周期上传流量: ${formatBytes(trafficUp)}")
            Log.i("LeafVPN", "   - 本周期下载流量: ${formatBytes(trafficDown)}")
            Log.i("LeafVPN", "   - 累计上传流量: ${formatBytes(currentTx)}")
            Log.i("LeafVPN", "   - 累计下载流量: ${formatBytes(currentRx)}")
            
            
            // 获取当前网络类型
            val currentNetworkType = getCurrentNetworkType()
            
            Log.i("LeafVPN", "📡 准备发送定期活跃状态上报 (网络类型: $currentNetworkType)")
            
            // 上报本周期流量
            sendStatusReport(
                status = "active",
                trafficUp = trafficUp,
                trafficDown = trafficDown,
                logs = "SaaS活跃 ($currentNetworkType)"
            )
            
        } catch (e: Exception) {
            Log.e("LeafVPN", "❌ 定期流量上报失败: ${e.message}", e)
        }
    }
    
    // 格式化字节数
    private fun formatBytes(bytes: Long): String {
        // Uses 1024-based units with two decimals: 1536 gives "1.50 KB", 1048576 gives "1.00 MB",
        // and 1023 stays "1023 B". format uses the default locale, so some locales print a comma
        // as the decimal mark.
        return when {
            bytes >= 1024 * 1024 * 1024 -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.2f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
