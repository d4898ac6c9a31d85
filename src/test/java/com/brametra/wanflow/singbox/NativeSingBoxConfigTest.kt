/*
 * Builds sing-box configs from node data fetched from the backend stub and asserts on the parsed
 * JSON. Each test fetches nodes through SaasViewModel, changes GlobalVariables or
 * SettingsViewModel settings, then calls NativeSingBoxConfig.generate and inspects the dns, route,
 * inbound and outbound sections. The @Before step logs in for a token and resets the SaaS rule,
 * template and remote DNS globals, so those values start the same in every test.
 */
package com.brametra.wanflow.singbox

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.ui.saas.SaasViewModel
import com.brametra.wanflow.ui.settings.SettingsViewModel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The config rules: which template, fake-IP, smart routing, SaaS rule lines and the outbounds per node type. */
@RunWith(RobolectricTestRunner::class)
class NativeSingBoxConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings by lazy { SettingsViewModel(app) }

    @Before
    fun backend() {
        TestBackend.start()
        // A token from the stub's login, in the "<token_type> <access_token>" form that
        // TestBackend.login returns.
        GlobalVariables.wf_token = TestBackend.login("admin@example.com", "admin123")
        // This is the baseline each test changes from: rule-only mode on, no SaaS rules and empty
        // templates.
        GlobalVariables.wf_saas_rule_only = 1
        GlobalVariables.wf_saas_rules = ""
        GlobalVariables.wf_content_flow = ""
        GlobalVariables.wf_site_content_flow = ""
        GlobalVariables.wf_remote_dns = "1"
    }

    /** The node as the app fetches it (which also makes it the selected server type). */
    private fun node(id: String): NodeInfo {
        var node: NodeInfo? = null
        // The callback sets node asynchronously; onError fails the test at once with the message
        // it is given.
        SaasViewModel(app).fetchNodeInfo(id, object : SaasViewModel.NodeInfoCallback {
            override fun onSuccess(nodeInfo: NodeInfo) { node = nodeInfo }
            override fun onError(message: String) = fail(message)
        })
        // Pumps the main looper until the callback has run, and fails after TestBackend's
        // ten-second default.
        assertTrue(TestBackend.runUntil { node != null })
        return node!!
    }

    /**
     * Templates are read from the templates folder under the directory the stub was started with.
     */
    private fun template(name: String) = File("stubs/backend/templates/$name").readText()
    /**
     * A blank result is rejected before parsing, since generate returns an empty string when no
     * template applies.
     */
    private fun config(node: NodeInfo) = JSONObject(NativeSingBoxConfig.generate(app, node).also { assertFalse(it.isBlank()) })
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    private fun JSONObject.list(name: String) = getJSONArray(name).objects()
    /**
     * single throws unless exactly one outbound has the tag, so a duplicate fails too.
     */
    private fun JSONObject.outbound(tag: String) = list("outbounds").single { it.getString("tag") == tag }
    private fun JSONObject.routeRules() = getJSONObject("route").list("rules")
    private fun JSONObject.dnsRules() = getJSONObject("dns").list("rules")
    private fun JSONObject.tun() = list("inbounds").single { it.getString("type") == "tun" }

    @Test
    fun templateFollowsSaasRuleOnlyAndSiteNode() {
        val defaultNode = node("1")
        GlobalVariables.wf_content_flow = template("smart-split.json")
        // wf_content_flow now holds the smart-split text, yet independent_cache appears here and
        // not in the config built from the same text with rule-only mode off.
        val saas = config(defaultNode)
        assertTrue(saas.getJSONObject("dns").optBoolean("independent_cache")) // the SaaS template's own

        GlobalVariables.wf_saas_rule_only = 0
        val text = NativeSingBoxConfig.generate(app, defaultNode)
        // The pattern matches a brace-wrapped lowercase name such as {main_proxy}, so any slot
        // left in the text fails here.
        assertNull(Regex("\\{[a-z_]+\\}").find(text)) // every placeholder filled
        val backend = JSONObject(text)
        assertFalse(backend.getJSONObject("dns").has("independent_cache"))
        assertEquals(listOf(".cn"), backend.dnsRules()[0].getJSONArray("domain_suffix").strings())
        for (cfg in listOf(saas, backend)) {
            assertEquals(listOf("172.19.0.1/30"), cfg.tun().getJSONArray("address").strings())
            // Both sources give the same tun address and the same three outbounds in this order.
            assertEquals(listOf("PoProxy", "MainProxy", "direct"), cfg.list("outbounds").map { it.getString("tag") })
        }
        // A template without a {pop_proxy} slot gets both proxies in {main_proxy}.
        GlobalVariables.wf_content_flow = template("global.json")
        assertEquals(listOf("PoProxy", "MainProxy", "direct"), config(defaultNode).list("outbounds").map { it.getString("tag") })
        GlobalVariables.wf_content_flow = ""
        // With rule-only mode off, an empty wf_content_flow makes generate return an empty string.
        assertEquals("", NativeSingBoxConfig.generate(app, defaultNode))

        // A site node takes the site template, whatever wf_saas_rule_only says.
        GlobalVariables.wf_saas_rule_only = 1
        val site = node("4")
        // A site node without a site template also yields an empty string, even with rule-only
        // mode on.
        assertEquals("", NativeSingBoxConfig.generate(app, site))
        GlobalVariables.wf_site_content_flow = template("site.json")
        // partner.example comes from the site template, since wf_saas_rules is empty.
        assertTrue(config(site).routeRules().any { it.optJSONArray("domain_suffix")?.strings()?.contains("partner.example") == true })
    }

    @Test
    fun fakeIpFollowsTheRemoteDnsSetting() {
        // A single proxied SaaS line, so the DNS section gets a rule of its own to route.
        GlobalVariables.wf_saas_rules = "DOMAIN-SUFFIX,office.example,ChainProxy"
        val global = node("2") // app_match 1
        settings.setRemoteDnsEnabled(true)
        var dns = config(global).getJSONObject("dns")
        val fakeip = dns.list("servers").single { it.getString("type") == "fakeip" }
        assertEquals("dns_fakeip", fakeip.getString("tag"))
        assertEquals("198.18.0.0/15", fakeip.getString("inet4_range"))
        // With remote DNS on, both DNS rules go to the fake-IP server, the second limited to A
        // queries, and unmatched names fall to dns_remote.
        assertEquals(listOf("dns_fakeip", "dns_fakeip"), dns.list("rules").map { it.getString("server") })
        assertEquals(listOf("A"), dns.list("rules")[1].getJSONArray("query_type").strings())
        assertEquals("dns_remote", dns.getString("final"))

        settings.setRemoteDnsEnabled(false)
        dns = config(global).getJSONObject("dns")
        // With remote DNS off, no fakeip server is added and the SaaS name resolves through
        // dns_remote instead.
        assertEquals(listOf("dns_local", "dns_remote"), dns.list("servers").map { it.getString("tag") })
        assertEquals(listOf("dns_remote"), dns.list("rules").map { it.getString("server") })

        // Not global (app_match 0): fake IPs only for the proxied names, and dns_local at the end.
        settings.setRemoteDnsEnabled(true)
        dns = config(node("1")).getJSONObject("dns")
        assertEquals(listOf("dns_fakeip"), dns.list("rules").map { it.getString("server") })
        assertEquals("dns_local", dns.getString("final"))
    }

    @Test
    fun smartRoutingFollowsTheSetting() {
        val defaultNode = node("1")
        settings.setSmartRoutingEnabled(false)
        var cfg = config(defaultNode)
        // Off: neither a rule_set list nor any rule that refers to one.
        assertFalse(cfg.getJSONObject("route").has("rule_set"))
        assertTrue(cfg.routeRules().none { it.has("rule_set") })

        settings.setSmartRoutingEnabled(true)
        cfg = config(defaultNode)
        // On: exactly one route rule uses both cn sets and sends its matches direct.
        val cnRule = cfg.routeRules().single { it.has("rule_set") }
        assertEquals(listOf("geoip-cn", "geosite-cn"), cnRule.getJSONArray("rule_set").strings())
        assertEquals("direct", cnRule.getString("outbound"))
        val sets = cfg.getJSONObject("route").list("rule_set")
        assertEquals(listOf("geoip-cn", "geosite-cn"), sets.map { it.getString("tag") })
        // Every set is a local .srs file named after its tag; geoip-cn, for example, has a path
        // ending in /geoip-cn.srs.
        assertTrue(sets.all { it.getString("type") == "local" && it.getString("path").endsWith("/" + it.getString("tag") + ".srs") })
    }

    @Test
    fun saasRuleLinesBecomeDnsAndRouteRules() {
        settings.setRemoteDnsEnabled(false)
        // The lines mix a comment, an empty line, a line with no target, a GEOIP line, a lowercase
        // type name, case variants of direct and padded fields, all joined with CRLF.
        GlobalVariables.wf_saas_rules = listOf(
            "# comment", "DOMAIN-SUFFIX,office.example,ChainProxy", "domain,docs.partner.example,ChainProxy",
            "DOMAIN-SUFFIX,corp.example,Direct", "DOMAIN-KEYWORD,collab,ChainProxy", "IP-CIDR,10.10.0.0/16,DIRECT",
            "IP-CIDR,192.0.2.0/24,ChainProxy", "NETWORK,UDP,ChainProxy", " DOMAIN-SUFFIX , intranet.example , direct ",
            "", "DOMAIN-SUFFIX,short.example", "GEOIP,CN,Direct",
        ).joinToString("\r\n")
        val cfg = config(node("2")) // exits through MainProxy

        // Renders a rule as its match keys, leaving out action and the target key, followed by an
        // arrow to the target, as in domain_suffix=[office.example] -> MainProxy.
        fun JSONObject.brief(key: String) = keys().asSequence().filter { it != "action" && it != key }
            .joinToString(" ") { "$it=" + (optJSONArray(it)?.strings() ?: get(it)) } + " -> " + getString(key)
        // drop(5) skips the five route rules before the SaaS ones. ChainProxy maps to MainProxy
        // for this node and every spelling of direct maps to direct. corp.example and the later
        // intranet.example share one rule, the comment, empty, targetless and GEOIP lines add
        // none, and UDP is lowercased.
        assertEquals(listOf(
            "domain_suffix=[office.example] -> MainProxy",
            "domain=[docs.partner.example] -> MainProxy",
            "domain_suffix=[corp.example, intranet.example] -> direct",
            "domain_keyword=[collab] -> MainProxy",
            "ip_cidr=[10.10.0.0/16] -> direct",
            "ip_cidr=[192.0.2.0/24] -> MainProxy",
            "network=[udp] -> MainProxy",
        ), cfg.routeRules().drop(5).map { it.brief("outbound") })
        // Only the domain rules reach DNS: with remote DNS off, proxied names go to dns_remote and
        // direct ones to dns_local.
        assertEquals(listOf(
            "domain_suffix=[office.example] -> dns_remote",
            "domain=[docs.partner.example] -> dns_remote",
            "domain_suffix=[corp.example, intranet.example] -> dns_local",
            "domain_keyword=[collab] -> dns_remote",
        ), cfg.dnsRules().map { it.brief("server") })
    }

    @Test
    fun outboundsFollowTheNodeType() {
        // default with saas[0].proxy_connection: PoProxy is the connection and the exit; not global, so final is direct.
        var cfg = config(node("1"))
        var pop = cfg.outbound("PoProxy")
        // Its server name is resolved by dns_local: dns_remote is dialled through this very outbound.
        assertEquals(listOf("trojan", "203.0.113.10", "443", "pop-secret-1", "dns_local"),
            listOf("type", "server", "server_port", "password", "domain_resolver").map { pop.get(it).toString() })
        assertTrue(pop.getJSONObject("tls").getBoolean("enabled"))
        // MainProxy is still present and dials through PoProxy.
        assertEquals("PoProxy", cfg.outbound("MainProxy").getString("detour"))
        // The fifth route rule carries the exit outbound: PoProxy here, MainProxy for nodes 2 and
        // 3.
        assertEquals("PoProxy", cfg.routeRules()[4].getString("outbound"))
        assertEquals("direct", cfg.getJSONObject("route").getString("final"))

        // ss chain: MainProxy is the node, reached through PoProxy, and the exit; global, so final too.
        cfg = config(node("2"))
        val main = cfg.outbound("MainProxy")
        assertEquals(listOf("shadowsocks", "198.51.100.20", "8388", "aes-256-gcm", "ss-secret-2", "PoProxy"),
            listOf("type", "server", "server_port", "method", "password", "detour").map { main.get(it).toString() })
        // PoProxy's server comes from this node's data, not node 1's.
        assertEquals("203.0.113.11", cfg.outbound("PoProxy").getString("server"))
        assertEquals("MainProxy", cfg.routeRules()[4].getString("outbound"))
        assertEquals("MainProxy", cfg.getJSONObject("route").getString("final"))

        // socks5-direct: MainProxy is the node itself, without a detour.
        cfg = config(node("3"))
        val socks = cfg.outbound("MainProxy")
        assertEquals(listOf("socks", "5", "198.51.100.30", "1080", "sockuser", "sock-secret-3"),
            listOf("type", "version", "server", "server_port", "username", "password").map { socks.get(it).toString() })
        assertFalse(socks.has("detour"))
        assertEquals("MainProxy", cfg.routeRules()[4].getString("outbound"))

        // site: MainProxy is a trojan to the site, the exit of the site template.
        GlobalVariables.wf_site_content_flow = template("site.json")
        cfg = config(node("4"))
        val site = cfg.outbound("MainProxy")
        assertEquals(listOf("trojan", "198.51.100.40", "8443", "site-secret-4"),
            listOf("type", "server", "server_port", "password").map { site.get(it).toString() })
        assertFalse(site.has("detour"))
        pop = cfg.outbound("PoProxy")
        // The site config still has a PoProxy, with this node's own server.
        assertEquals("203.0.113.12", pop.getString("server"))
        assertEquals("MainProxy", cfg.getJSONObject("route").getString("final"))
    }
}
