/*
 * Builds a sing-box JSON configuration string for a NodeInfo, either from a template held in
 * GlobalVariables or from the built-in SaaS template. generate picks the path. Both paths call
 * decide, which derives the proxy exit tag, the route final and the PoProxy and MainProxy outbound
 * objects. The code then fills the {…} placeholders by plain string replacement. The template path
 * then reparses the result as JSON so that remote .srs rule sets point at local files, copying
 * them from assets when needed. The SaaS path turns the line-based wf_saas_rules text into route
 * and DNS rules.
 */
package com.brametra.wanflow.singbox

import android.content.Context
import android.util.Log
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

object NativeSingBoxConfig {
    private const val TAG = "NativeSingBoxConfig"

    /**
     * LOCAL_DNS is the dns_local server and the template's {dns_server}; REMOTE_DOH is the address
     * that the SaaS dns_remote HTTPS server queries at /dns-query.
     */
    private const val LOCAL_DNS = "223.5.5.5"
    private const val REMOTE_DOH = "1.1.1.1"
    private const val FAKEIP_RANGE = "198.18.0.0/15"
    private const val TUN_ADDRESS = "172.19.0.1/30"
    private const val LOCAL_PORT = 7890
    private const val GEO_BASE = "https://api.vendor-two.example/geo/"

    /**
     * Result of decide: proxyExit is the outbound tag that proxied traffic uses, either "PoProxy"
     * or "MainProxy". routeFinal is "direct" or that same tag. popProxy and mainProxy are
     * serialized outbound objects, ready to be pasted into an outbounds array.
     */
    private data class FlowDecision(
        val proxyExit: String,
        val routeFinal: String,
        val popProxy: String,
        val mainProxy: String,
    )

    /**
     * One parsed line of wf_saas_rules. type is already upper-cased by parseLeafRules, and target
     * is kept as written.
     */
    private data class LeafRule(val type: String, val value: String, val target: String)

    /**
     * Site-mode nodes always take the site template, even when wf_saas_rule_only is 1. Otherwise
     * the SaaS flag selects buildSaas, and the remaining nodes use wf_content_flow. An empty
     * return value means no configuration: a blank template logs an error and yields "", and so
     * does any exception thrown while building.
     */
    fun generate(context: Context, node: NodeInfo): String = try {
        if (node.isSiteMode) {
            val tmpl = GlobalVariables.wf_site_content_flow
            if (tmpl.isBlank()) {
                Log.e(TAG, "site content_flow 为空，无法生成（需后端下发）")
                ""
            } else {
                buildFromBackendTemplate(tmpl, node, context)
            }
        } else if (GlobalVariables.wf_saas_rule_only == 1) {
            buildSaas(context, node)
        } else {
            val tmpl = GlobalVariables.wf_content_flow
            if (tmpl.isBlank()) {
                Log.e(TAG, "content_flow 为空，无法生成（需后端下发）")
                ""
            } else {
                buildFromBackendTemplate(tmpl, node, context)
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "生成原生 sing-box 配置失败", e)
        ""
    }

    /**
     * 用后端下发的 sing-box 配置模板（wf_content_flow / wf_site_content_flow）填占位变量。
     * 不做任何 route 规则注入——完全由后端模板决定。
     */
    private fun buildFromBackendTemplate(template: String, node: NodeInfo, context: Context): String {
        // A null resolver means none of the outbounds gets a domain_resolver field on this path.
        val decision = decide(node, null)
        // 模板带 {pop_proxy} 独立槽位时分别填 PoProxy / MainProxy outbound；
        // 否则把两者以 "PoProxy,MainProxy" 一起填进 {main_proxy}。
        val hasPopSlot = "{pop_proxy}" in template
        // {pop_proxy} must be replaced before {main_proxy}. In the fallback branch both outbounds
        // go into one slot, separated by a comma, so that they still form two elements of the
        // template's outbounds array.
        val filled = if (hasPopSlot) {
            template
                .replace("{pop_proxy}", decision.popProxy)
                .replace("{main_proxy}", decision.mainProxy)
        } else {
            // The {tun_inbound} value starts with a comma because the template places it straight
            // after the previous inbound, with no separator of its own.
            template.replace("{main_proxy}", "${decision.popProxy},${decision.mainProxy}")
        }
            .replace("{proxy_tag}", decision.proxyExit)
            .replace("{listen_addr}", "127.0.0.1")
            .replace("{port}", LOCAL_PORT.toString())
            .replace("{tun_inbound}", ",${tunInboundJson()}")
            .replace("{dns_server}", LOCAL_DNS)
            .replace("{clash_port}", "9090")
            .replace("{clash_secret}", "CLASH_SECRET_PLACEHOLDER")
            // 旧模板占位，置空
            .replace("{bypass_rule}", "")

        // 把模板里的远程 rule_set 改写为本地 .srs（必要时从 assets 拷贝），避免启动时远程下载。
        val rewritten = rewriteRemoteRuleSetsToLocal(filled, context)

        // The log label is "site" for site-mode nodes and "==0" for every other node that reaches
        // this method.
        Log.i(TAG, "已生成后端模板配置（${if (node.isSiteMode) "site" else "==0"}），" +
            "proxyExit=${decision.proxyExit}, ifChain=${node.ifChain}, hasPopSlot=$hasPopSlot, 长度=${rewritten.length}")
        return rewritten
    }

    /**
     * 把模板里 route.rule_set 中 type=remote 且 url 指向 .srs 的条目改为
     * type=local + path=externalFiles/<filename>，并删 url / download_detour。
     * 本地文件不存在且 assets 中也没有时保持远程。
     */
    private fun rewriteRemoteRuleSetsToLocal(config: String, context: Context): String {
        // Any parse or write error leaves the filled template untouched, so an unparsable template
        // is still returned as text.
        try {
            val root = JSONObject(config)
            // A config with no route object or no rule_set array is returned exactly as given.
            val route = root.optJSONObject("route") ?: return config
            val ruleSet = route.optJSONArray("rule_set") ?: return config
            // The same directory choice is used by buildSaas for geoip-cn.srs and geosite-cn.srs,
            // so both paths look for rule-set files in one place.
            val sbDir = context.getExternalFilesDir(null) ?: context.filesDir
            var changed = false
            for (i in 0 until ruleSet.length()) {
                val rs = ruleSet.optJSONObject(i) ?: continue
                if (rs.optString("type") != "remote") continue
                val url = rs.optString("url", "")
                // The file name is the last path segment of the URL. For example, a URL ending in
                // /rules/geosite-cn.srs maps to geosite-cn.srs in sbDir. A URL with a trailing
                // slash or a non-.srs name is skipped.
                val fileName = url.substringAfterLast('/')
                if (fileName.isBlank() || !fileName.endsWith(".srs")) continue
                val localFile = java.io.File(sbDir, fileName)
                // A file already present is used as is. The assets copy is attempted only when the
                // file is missing.
                if (!localFile.exists()) {
                    // 本地没有则尝试从 assets 拷贝，仍失败就保持远程
                    if (!copyAssetIfPresent(context, fileName, localFile)) {
                        Log.w(TAG, "远程 rule_set $fileName 本地/assets 均无，保持远程下载")
                        continue
                    }
                }
                // Only entries that end up with a file on disk are converted. Their url and
                // download_detour keys are removed because a local entry uses path instead.
                rs.put("type", "local")
                rs.put("path", localFile.absolutePath)
                rs.remove("url")
                rs.remove("download_detour")
                changed = true
                Log.i(TAG, "rule_set 改本地：$fileName → ${localFile.absolutePath}")
            }
            // When no entry was converted, the original string is returned instead of a
            // re-serialized copy, so its formatting is kept.
            return if (changed) root.toString() else config
        } catch (e: Exception) {
            Log.e(TAG, "改写远程 rule_set 为本地失败，沿用原配置", e)
            return config
        }
    }

    /** 把 assets 里 assetName 拷到 dest（覆盖写）。成功返回 true；失败时返回 dest 是否已存在。 */
    private fun copyAssetIfPresent(context: Context, assetName: String, dest: java.io.File): Boolean {
        return try {
            // The result of a successful copy is the result of renameTo, so true means the
            // completed file now sits at dest.
            dest.parentFile?.mkdirs()
            // The copy goes to a ".part" file that replaces dest only once complete, so a failed
            // copy never leaves a truncated dest.
            val part = java.io.File(dest.path + ".part")
            context.assets.open(assetName).use { input ->
                FileOutputStream(part).use { out -> input.copyTo(out) }
            }
            Log.i(TAG, "已从 assets 拷贝 $assetName → ${dest.absolutePath}")
            part.renameTo(dest)
        } catch (e: Exception) {
            // When the asset cannot be opened or copied the result is whether dest already exists,
            // so a file placed there earlier still counts as available.
            dest.exists()
        }
    }

    /** ==1 SaaS 模式的 sing-box 配置模板。 */
    private val FLOW_CONTENT_SAAS = """
{
  "log": { "level": "info", "timestamp": true },
  "dns": {
    "servers": [
      { "type": "udp", "tag": "dns_local", "server": "{dns_local_server}" },
      {dns_remote_obj}{fakeip_server}
    ],
    "rules": [{dns_rules}],
    "final": "{dns_final}",
    "strategy": "ipv4_only",
    "independent_cache": true
  },
  "inbounds": [
    { "type": "mixed", "tag": "mixed-in", "listen": "{listen_addr}", "listen_port": {port} }{tun_inbound}
  ],
  "outbounds": [
    {pop_proxy},
    {main_proxy},
    { "type": "direct", "tag": "direct" }
  ],
  "route": {
    "auto_detect_interface": true,
    "default_domain_resolver": { "server": "dns_local" },
    "rules": [
      { "action": "sniff" },
      { "protocol": "dns", "action": "hijack-dns" },
      { "ip_is_private": true, "action": "route", "outbound": "direct" },
      { "domain_suffix": ["vendor-one.example", "vendor-two.example", "vendor-three.example"], "action": "route", "outbound": "direct" },
      { "domain_suffix": ["one.one.one.one", "ip.sb"], "action": "route", "outbound": "{proxy_tag}" }{cn_route_rule}{rules}
    ],
    "final": "{route_final}"{rule_set_kv}
  },
  "experimental": {
    "clash_api": { "external_controller": "127.0.0.1:{clash_port}", "secret": "{clash_secret}" }
  }
}
""".trimIndent()

    /**
     * Unlike the template path, every value here comes from code. Only the rule text, the FakeIP
     * flag and the smart-routing preference vary between calls.
     */
    private fun buildSaas(context: Context, node: NodeInfo): String {
        // In SaaS mode, outbound server names are resolved through dns_local (dns_remote is dialled
        // through them). The template path passes null and sets no domain_resolver.
        val decision = decide(node, dnsResolver = "dns_local")
        val proxyExit = decision.proxyExit
        val popProxy = decision.popProxy
        val mainProxy = decision.mainProxy

        // appMatch != 0 is treated as global mode. It makes DNS fall back to dns_remote, and
        // through decide it makes the route final the proxy exit instead of direct.
        val isGlobal = node.appMatch != 0
        val finalToken = decision.routeFinal
        // wf_remote_dns: '1' 启用 FakeIP（fake-ip 网段 198.18.0.0/15）
        val fakeIpEnabled = GlobalVariables.wf_remote_dns == "1"
        // 智能路由开关：true 时注入 CN 直连规则并引用本地 geo rule_set
        val smartRouting = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
            .getBoolean("smart_routing_enabled", false)

        // dns_remote is dialled through the proxy exit outbound, and its own host name is resolved
        // through dns_local.
        val remoteObj = JSONObject()
            .put("type", "https").put("tag", "dns_remote")
            .put("server", REMOTE_DOH).put("path", "/dns-query")
            .put("detour", proxyExit)
            .put("domain_resolver", "dns_local")
            .toString()

        // The leading comma attaches the fakeip server after dns_remote inside the servers array.
        // When FakeIP is off, the placeholder becomes empty and dns_remote is the last server.
        val fakeipServer = if (fakeIpEnabled)
            ",${JSONObject().put("type", "fakeip").put("tag", "dns_fakeip").put("inet4_range", FAKEIP_RANGE)}"
        else ""

        // rule 的 server 字段引用：fakeip 模式下，proxy 域名走 dns_fakeip；
        // 非 fakeip 模式走 dns_remote
        val dnsProxyTag = if (fakeIpEnabled) "dns_fakeip" else "dns_remote"
        // Only domain-type leaves become DNS rules. Direct targets resolve through dns_local, and
        // every other target uses dnsProxyTag.
        val dnsRules = emitDnsRules(GlobalVariables.wf_saas_rules, dnsProxyTag, isGlobal, fakeIpEnabled)
        // Queries that match no DNS rule go to dns_remote in global mode and to dns_local
        // otherwise.
        val dnsFinal = if (isGlobal) "dns_remote" else "dns_local"

        // 直连 CN 规则与 rule_set 引用只在智能路由模式注入，且两者同时存在
        val cnRouteRule: String
        val ruleSetKv: String
        // The rule and the rule_set declarations are emitted together because the route rule names
        // the tags geoip-cn and geosite-cn, which must be declared in route.rule_set. The files
        // are not checked for existence here.
        if (smartRouting) {
            cnRouteRule = ",${JSONObject()
                .put("rule_set", JSONArray().put("geoip-cn").put("geosite-cn"))
                .put("action", "route").put("outbound", "direct")}"
            val sbDir = context.getExternalFilesDir(null) ?: context.filesDir
            // This text starts with a comma and is inserted directly after the route "final"
            // value, so it adds a rule_set key to the route object.
            ruleSetKv = ",\"rule_set\":${JSONArray()
                .put(localRuleSet("geoip-cn", File(sbDir, "geoip-cn.srs").absolutePath))
                .put(localRuleSet("geosite-cn", File(sbDir, "geosite-cn.srs").absolutePath))}"
        } else {
            cnRouteRule = ""
            ruleSetKv = ""
        }
        // Custom route rules are appended after the fixed rules and the optional CN rule, each
        // rule carrying its own leading comma.
        val rules = emitRouteRules(GlobalVariables.wf_saas_rules, proxyExit)

        // Each placeholder appears once in FLOW_CONTENT_SAAS. {pop_proxy} is replaced before
        // {main_proxy}, and {proxy_tag} is replaced after the outbounds are inserted.
        val out = FLOW_CONTENT_SAAS
            .replace("{dns_local_server}", LOCAL_DNS)
            .replace("{dns_remote_obj}", remoteObj)
            .replace("{fakeip_server}", fakeipServer)
            .replace("{dns_rules}", dnsRules)
            .replace("{dns_final}", dnsFinal)
            .replace("{listen_addr}", "127.0.0.1")
            .replace("{port}", LOCAL_PORT.toString())
            .replace("{tun_inbound}", ",${tunInboundJson()}")
            .replace("{pop_proxy}", popProxy)
            .replace("{main_proxy}", mainProxy)
            .replace("{proxy_tag}", proxyExit)
            .replace("{cn_route_rule}", cnRouteRule)
            .replace("{rules}", rules)
            .replace("{route_final}", finalToken)
            .replace("{rule_set_kv}", ruleSetKv)
            .replace("{clash_port}", "9090")
            .replace("{clash_secret}", "CLASH_SECRET_PLACEHOLDER")

        Log.i(TAG, "已生成 ==1 原生配置：proxyExit=$proxyExit, ifChain=${node.ifChain}, " +
            "global=$isGlobal, fakeip=$fakeIpEnabled, smartRouting=$smartRouting, 长度=${out.length}")
        return out
    }

    /**
     * Every trojan outbound built here gets only enabled=true in its tls object.
     */
    private fun trojanTls(): JSONObject = JSONObject().put("enabled", true)

    /** 决定代理出口、路由 final 以及 PoProxy / MainProxy 两个 outbound。 */
    private fun decide(node: NodeInfo, dnsResolver: String?): FlowDecision {
        // A non-empty wf_selectServerType overrides node.type when choosing the outbound shape.
        val selType = GlobalVariables.wf_selectServerType
        val siteType = if (selType.isEmpty()) node.type else selType

        val isSite = siteType == "site" || node.isSiteMode
        val isDirectType = siteType == "ss-direct" || siteType == "socks5-direct"
        val hasChain = node.ifChain

        // Example: siteType "ss" with ifChain false and no site mode gives proxyExit "PoProxy",
        // and MainProxy becomes a placeholder that detours through PoProxy. With ifChain true,
        // MainProxy is the real ss server chained through PoProxy and becomes the exit.
        val proxyExit = if (isSite || isDirectType || hasChain) "MainProxy" else "PoProxy"
        // appMatch 0 sends unmatched traffic direct. Any other value sends it to proxyExit.
        val routeFinal = if (node.appMatch == 0) "direct" else proxyExit

        // PoProxy is filled from the node's mainProxy* fields when hasMainProxy is set. Otherwise
        // it is a placeholder, so the PoProxy tag is present in the outbounds either way.
        val popOutbound = if (node.hasMainProxy) {
            outboundJson(
                "PoProxy", node.mainProxyProtocol,
                node.mainProxyIp, node.mainProxyPort,
                node.mainProxyUsername, node.mainProxyPassword, "",
                detour = null, domainResolver = dnsResolver,
            )
        } else {
            placeholderOutbound("PoProxy", detour = null, domainResolver = dnsResolver)
        }

        // Branch order matters because a node can satisfy several conditions. Site mode always
        // wins, and the site MainProxy is a trojan outbound. Direct types connect without a
        // detour. Only the chained case dials through PoProxy.
        val mainOutbound = when {
            isSite -> outboundJson(
                "MainProxy", "trojan", node.server, node.port,
                "", node.password, "", detour = null, domainResolver = dnsResolver,
            )
            isDirectType -> outboundJson(
                "MainProxy", siteType, node.server, node.port,
                node.username, node.password, node.cipher, detour = null, domainResolver = dnsResolver,
            )
            hasChain -> outboundJson(
                "MainProxy", siteType, node.server, node.port,
                node.username, node.password, node.cipher, detour = "PoProxy", domainResolver = dnsResolver,
            )
            else -> placeholderOutbound("MainProxy", detour = "PoProxy", domainResolver = dnsResolver)
        }

        return FlowDecision(
            proxyExit = proxyExit,
            routeFinal = routeFinal,
            popProxy = popOutbound,
            mainProxy = mainOutbound,
        )
    }

    private fun outboundJson(
        tag: String, rawType: String, server: String, port: Int,
        username: String, password: String, cipher: String, detour: String?,
        domainResolver: String? = null,
    ): String {
        // The suffix is stripped so "ss-direct" becomes "ss" and "socks5-direct" becomes "socks5".
        // Any type not listed below, including "trojan", produces a trojan outbound with TLS.
        val type = rawType.removeSuffix("-direct")
        val outbound = JSONObject().put("tag", tag)
        when (type) {
            "socks5", "socks" -> outbound
                .put("type", "socks").put("version", "5")
                .put("server", server).put("server_port", port)
                .also { if (username.isNotEmpty()) it.put("username", username) }
                .also { if (password.isNotEmpty()) it.put("password", password) }
            "ss" -> outbound
                .put("type", "shadowsocks").put("server", server).put("server_port", port)
                .put("method", cipher.ifEmpty { "aes-256-gcm" }).put("password", password)
            "http" -> outbound
                .put("type", "http").put("server", server).put("server_port", port)
                .also { if (username.isNotEmpty()) it.put("username", username) }
                .also { if (password.isNotEmpty()) it.put("password", password) }
            else -> outbound.put("type", "trojan").put("server", server).put("server_port", port)
                .put("password", password).put("tls", trojanTls())
        }
        // detour and domain_resolver are written only when they are non-null, so a null argument
        // means the key is absent from the object.
        if (detour != null) outbound.put("detour", detour)
        if (domainResolver != null) outbound.put("domain_resolver", domainResolver)
        return outbound.toString()
    }

    /**
     * The placeholder is a trojan outbound with fixed values. It keeps the tag defined so that
     * detour and route references to it still name an existing outbound.
     */
    private fun placeholderOutbound(tag: String, detour: String?, domainResolver: String?): String =
        outboundJson(tag, "trojan", "1.1.1.1", 443, "", "wanflow", "", detour, domainResolver)

    /**
     * The TUN inbound has a fixed shape and is inserted into both the SaaS template and the
     * backend template through {tun_inbound}.
     */
    private fun tunInboundJson(): String = JSONObject()
        .put("type", "tun")
        .put("tag", "tun-in")
        .put("address", JSONArray().put(TUN_ADDRESS))
        .put("mtu", 1500)
        .put("auto_route", true)
        .put("strict_route", true)
        .put("stack", "mixed")
        .put("endpoint_independent_nat", true)
        .toString()


    /**
     * The type "local" and the format "binary" match the .srs files that
     * rewriteRemoteRuleSetsToLocal also points to.
     */
    private fun localRuleSet(tag: String, path: String): JSONObject =
        JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", path)

    /** 每行一条叶子 "type,value,target"；空行与 # 开头的行跳过，不足三段的行忽略。 */
    private fun parseLeafRules(saasRules: String): List<LeafRule> {
        // Example: the line " suffix , example.com , Proxy , x " yields LeafRule("SUFFIX",
        // "example.com", "Proxy"). Fields after the third are ignored.
        if (saasRules.isBlank()) return emptyList()
        val out = ArrayList<LeafRule>()
        for (line in saasRules.split("\n")) {
            val s = line.trim()
            if (s.isEmpty() || s.startsWith("#")) continue
            val parts = s.split(",").map { it.trim() }
            if (parts.size < 3) continue
            out.add(LeafRule(parts[0].uppercase(), parts[1], parts[2]))
        }
        return out
    }

    /**
     * Leaf types that map to null, such as GEOIP, are dropped by both emit methods.
     */
    private fun leafToMatcher(type: String): String? = when (type.uppercase()) {
        "DOMAIN" -> "domain"
        "SUFFIX", "DOMAIN-SUFFIX" -> "domain_suffix"
        "DOMAIN-KEYWORD", "KEYWORD" -> "domain_keyword"
        "IP-CIDR", "IP-CIDR6" -> "ip_cidr"
        "NETWORK" -> "network"
        else -> null
    }

    private fun normalizeValue(type: String, value: String): String = value

    private fun targetOutbound(leafTarget: String, proxyExit: String): String {
        // Only a target equal to "Direct", in any letter case, routes direct. Every other target
        // name goes to proxyExit.
        return if (leafTarget.equals("Direct", ignoreCase = true)) "direct" else proxyExit
    }

    /**
     * 叶子 → sing-box 路由 rules[]。
     * 合并同 (matcher, target) 的叶子。
     */
    private fun emitRouteRules(saasRules: String, proxyExit: String): String {
        // An empty or comment-only rule text yields "", so the {rules} placeholder simply
        // disappears.
        val leaves = parseLeafRules(saasRules)
        if (leaves.isEmpty()) return ""
        // The insertion-ordered map keeps groups in the order of their first leaf. For example,
        // SUFFIX,a.com,Proxy then SUFFIX,c.com,Direct then SUFFIX,b.com,Proxy gives
        // [a.com,b.com]→proxyExit first and [c.com]→direct second. Merging can therefore move a
        // line ahead of rules that preceded it.
        val groups = LinkedHashMap<String, MutableList<String>>()  // "matcher|outbound" → values
        for (r in leaves) {
            val matcher = leafToMatcher(r.type) ?: continue
            val outbound = targetOutbound(r.target, proxyExit)
            groups.getOrPut("$matcher|$outbound") { ArrayList() }.add(r.value)
        }
        val sb = StringBuilder()
        for ((key, vals) in groups) {
            val matcher = key.substringBefore("|")
            val outbound = key.substringAfter("|")
            val rule = JSONObject()
            // A network group lists all its values in lower case. For example, NETWORK,TCP,Direct
            // and NETWORK,UDP,Direct yield {"network":["tcp","udp"]}.
            if (matcher == "network") {
                // network 取全部值
                rule.put("network", JSONArray(vals.map { it.lowercase() }))
            } else {
                // Values are passed through exactly as written, including any duplicates.
                rule.put(matcher, JSONArray(vals))
            }
            rule.put("action", "route").put("outbound", outbound)
            // Every rule gets a leading comma because the template puts {rules} directly after an
            // earlier rule inside the rules array.
            sb.append(",").append(rule.toString())
        }
        return sb.toString()
    }

    /**
     * ==1 DNS rules：domain / domain_suffix / domain_keyword 映射到 dns server。
     * - Direct 目标走 dns_local，其余走 proxyDnsServer（"dns_remote" 或 "dns_fakeip"）
     * - 全局模式且启用 fakeip 时，追加 A 记录查询走 dns_fakeip 的规则
     */
    private fun emitDnsRules(
        saasRules: String, proxyDnsServer: String, isGlobal: Boolean,
        fakeipEnabled: Boolean,
    ): String {
        // Unlike emitRouteRules, rules here are joined without a leading comma because {dns_rules}
        // sits alone inside "rules": [ ]. No domain leaves gives an empty array.
        val leaves = parseLeafRules(saasRules)
        // DNS rule 用 action=route + server；跳过 network/IP 类非域名规则，按 server 分组。
        val groups = LinkedHashMap<String, MutableList<String>>()  // "matcher|server" → values
        for (r in leaves) {
            val matcher = leafToMatcher(r.type) ?: continue
            // IP-CIDR and NETWORK leaves appear only in route rules, because DNS rules here match
            // on the queried domain.
            if (matcher != "domain" && matcher != "domain_suffix" && matcher != "domain_keyword") continue
            val server = if (r.target.equals("Direct", ignoreCase = true)) "dns_local" else proxyDnsServer
            groups.getOrPut("$matcher|$server") { ArrayList() }.add(r.value)
        }
        val sb = StringBuilder()
        for ((key, vals) in groups) {
            val matcher = key.substringBefore("|")
            val server = key.substringAfter("|")
            if (sb.isNotEmpty()) sb.append(",")
            sb.append(JSONObject()
                .put(matcher, JSONArray(vals))
                .put("action", "route").put("server", server).toString())
        }
        // The A-record rule is appended last, so the domain rules above it are checked first. This
        // rule is what sends the remaining IPv4 lookups to dns_fakeip in global mode.
        if (isGlobal && fakeipEnabled) {
            if (sb.isNotEmpty()) sb.append(",")
            sb.append(JSONObject()
                .put("query_type", JSONArray().put("A"))
                .put("action", "route").put("server", "dns_fakeip").toString())
        }
        // The result is an empty string when there are no domain leaves and the global FakeIP rule
        // does not apply.
        return sb.toString()
    }
}
