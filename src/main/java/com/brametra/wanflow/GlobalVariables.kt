/*
 * Acts as a single in-memory store for values that many parts of the app read and write:
 * endpoints, the user session and profile, the selected server and rule IDs, billing limits, proxy
 * settings, and the version. All fields are plain vars with no locking. The two raw-string fields
 * hold config text containing brace placeholders. The only logic here is a weak holder for the
 * application context, which GlobalApplication.onCreate fills before anything else is stored.
 */
package com.brametra.wanflow

import android.content.Context
import android.util.Log

import com.brametra.wanflow.model.NodeInfo

import java.lang.ref.WeakReference

/**
 * 全局变量管理类
 * 用于存储应用的全局配置和状态信息
 */
object GlobalVariables {
    // Clash API控制器地址（固定使用默认端口）
    const val CLASH_API_CONTROLLER = "127.0.0.1:9090"

    // Clash API密钥
    const val CLASH_API_SECRET = "<CLASH_API_SECRET>"
    
    /**
     * These fields start empty and nothing here assigns them, so they are blank until other code
     * sets them.
     */
    var tos_link: String = ""
    var privacy_link: String= ""
    var announcement_link: String= ""

    /**
     * Session and profile fields default to empty strings rather than null, so a check for a
     * missing value must test for emptiness.
     */
    var wf_uuid: String = ""
    var wf_session: String = ""
    var wf_os: String = ""
    var wf_devicename: String = ""
    var wf_api_offical: String = "https://api.service.example/api/"
    var wf_api_asset: String = "https://api.service.example/"
    var wf_api_report: String = "https://api.reporting.example/api/app-client/status-logs"
    var wf_email: String = ""

    var wf_phone: String = ""
    var wf_nickname: String = ""
    var wf_uid: String = ""
    var wf_token: String = ""
    var wf_token_type: String = ""
    var wf_company: String = ""

    var wf_face_verified : Boolean = false
    var wf_roles: String = ""

    var proxyProtocol: String = "socks" // 默认使用 socks
    var enableChinaRoute: Boolean = true // 默认启用中国路由规则
    var wf_session_expire: String = ""

// 当前选择的服务器信息
    var wf_selectServerID: String = ""      // 选择的服务器ID
    var wf_selectSaaSID: String = ""        // 选择的SaaS规则配置的ID
    var wf_selectRulePackageID: String = ""  // 选择的规则包ID

// DNS 配置选择
    var wf_remote_dns: String = "1"

    // 当前选择的服务器信息变量
    var wf_selectServerType: String = ""   // 服务器类型
    var wf_selectServerSaasIds: String = "" // 该服务器绑定的计费规则配置的IDs

    var wf_saas_rule_only : Int =0
// 计费规则
    var wf_saas_rules: String = "1" // 默认为1
    var wf_CustomRule: String = "";
    var wf_AppMatch : Int =0 // 默认=0
    var wf_content_flow : String=""
    var wf_download_limit : Int=0
    var wf_upload_limit : Int=0
    var wf_site_content_flow : String=""
    var wf_ProxyisSite : Boolean = false
    var wf_user_max_count : Int = 0


    /**
     * In a Kotlin raw string, braces without a leading $ are literal text, so {mainproxy} stays in
     * the value exactly as written. This template has only that one placeholder.
     */
    var wf_SiteRule: String = """
[General]
tun-fd = xxaxx
dns-interface = 192.168.177.101
routing-domain-resolve = false
always-fake-ip = *
dns-server = 223.5.5.5, 114.114.114.114
interface = 127.0.0.1
port = 1087
socks-interface = 127.0.0.1
socks-port = 1086

[Proxy]
Direct = direct
Reject = reject
MainProxy = {mainproxy}

[Rule]
DOMAIN-SUFFIX, partner.example, Direct
DOMAIN-SUFFIX, service.example, Direct
DOMAIN-SUFFIX, company.example, Direct
FINAL, MainProxy
"""


    /**
     * This template contains {mainproxy}, {subproxy} and {rules}. The ChainProxy group refers to
     * the MainProxy and SubProxy entries, and {rules} sits on its own line between the fixed rules
     * and the final GEOIP and FINAL lines.
     */
    var defaultRuleContent: String = """
[General]
loglevel = info
tun-fd = xxaxx
dns-interface = 192.168.177.101
routing-domain-resolve = false
always-fake-ip = *
dns-server = 223.5.5.5, 114.114.114.114
interface = 127.0.0.1
port = 1087
socks-interface = 127.0.0.1
socks-port = 1086

[Proxy]
Direct = direct
Reject = reject
MainProxy = {mainproxy}
SubProxy = {subproxy}

[Proxy Group]
ChainProxy = chain, MainProxy, SubProxy


[Rule]
#NETWORK, UDP, MainProxy
IP-CIDR, 1.1.1.1/32, ChainProxy 
IP-CIDR, 8.8.8.8/32, ChainProxy 
IP-CIDR, 119.28.28.28/32, Direct
IP-CIDR, 10.0.0.0/8, Direct
IP-CIDR, 127.0.0.0/8, Direct
IP-CIDR, 172.16.0.0/12, Direct
IP-CIDR, 192.168.0.0/16, Direct
IP-CIDR, 224.0.0.0/24, Direct
DOMAIN-SUFFIX, partner.example, Direct
DOMAIN-SUFFIX, service.example, Direct
DOMAIN-SUFFIX, company.example, Direct
DOMAIN-SUFFIX, ip.sb, ChainProxy
{rules}
GEOIP,CN,Direct
FINAL, Direct
"""


    // 当前节点信息
    var currentNodeInfo: NodeInfo? = null
    
    // 代理端口配置
    var proxyPort: Int = 0
    /**
     * Unlike proxyPort, which defaults to 0, these fields default to null, so readers must handle
     * null.
     */
    var proxyHost: String? = null
    var proxyUsername: String? = null
    var proxyPassword: String? = null
    
    // 应用版本号
    var app_link: String = ""
    var newVersion: String = ""
    /**
     * GlobalApplication replaces this value with the package versionName, or with "1.0.0" when
     * that name is null. It stays "1.5.0" only if the package lookup throws.
     */
    var curVersion: String = "1.5.0"
    
    // 应用上下文（使用 WeakReference 避免内存泄漏）
    private var applicationContextRef: WeakReference<Context>? = null
    
    /**
     * 设置应用上下文
     * 应在 Application 的 onCreate() 中调用
     */
    fun setAppContext(context: Context) {
        // Only the application context is kept, never the caller's own context, so passing an
        // Activity does not keep that Activity alive.
        applicationContextRef = WeakReference(context.applicationContext)
        Log.d("GlobalVariables", "应用上下文已设置")
    }
    
    /**
     * 获取应用上下文
     * @return Context 或 null（如果未设置）
     */
    fun getAppContext(): Context? {
        // This returns null if setAppContext was never called or the weak referent has been
        // cleared. Both cases log a warning, and callers must handle the null.
        val context = applicationContextRef?.get()
        if (context == null) {
            Log.w("GlobalVariables", "无法获取应用上下文，可能已被释放")
        }
        return context
    }
}
