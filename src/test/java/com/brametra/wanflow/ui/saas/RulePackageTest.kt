/*
 * Tests RulePackageActivity and how the chosen rule package reaches the VPN config. The admin
 * opens the list from the SaaS tab and sees three packages, with the stored one highlighted.
 * Tapping a row stores the package in the keychain and prefs and returns it as an activity result,
 * which the test hands to the fragment by hand. Other tests start the VPN without opening the
 * page, make the rules request fail, and read the list without Auth when wf_saas_rule_only is 1.
 * Package contents are compared with the backend's JSON templates read from disk.
 */
package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.singbox.SingBoxService
import com.brametra.wanflow.utils.KeychainManager
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** RulePackageActivity: the custom list (with Auth) and the official one (without), the stored package, a tap that stores and returns it. */
@RunWith(RobolectricTestRunner::class)
class RulePackageTest {
    /**
     * A relative path, so the tests must run with the project directory as the working directory.
     */
    private fun template(name: String) = File("stubs/backend/templates/$name").readText()

    /**
     * Casts each attached child to CardView, since every row of this list is a card.
     */
    private fun rows(screen: Activity?): List<CardView> =
        screen?.findViewById<RecyclerView>(R.id.recycler_view_rules)?.let { l -> (0 until l.childCount).map { l.getChildAt(it) as CardView } } ?: emptyList()
    private fun names(rows: List<CardView>) = rows.map { it.findViewById<TextView>(R.id.tv_rule_name).text.toString() }
    /**
     * A row counts as selected when its card background has the highlight colour.
     */
    private fun selected(rows: List<CardView>) = rows.map { it.cardBackgroundColor.defaultColor == Color.parseColor("#E3F2FD") }

    @Test
    fun chosenPackageIsStoredReturnedAndRunsTheVpn() {
        val tab = SaasTab("admin@example.com", "admin123", node = "1")
        assertEquals("默认规则", tab.text(R.id.tv_rule_count))
        tab.click(R.id.card_service_rule)
        assertTrue(tab.host.runUntil { screen is RulePackageActivity && rows(screen).size == 3 })
        val screen = tab.host.screen!!
        assertEquals(listOf("智能分流", "全局代理", "站点模式"), names(rows(screen))) // the org's own package too: sent with Auth
        assertEquals(listOf(true, false, false), selected(rows(screen))) // package 6, the default

        // The second row is package 7.
        rows(screen)[1].performClick()
        assertEquals("7", KeychainManager.getString(tab.app, "wf_selectRulePackageID", ""))
        val prefs = tab.app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        assertEquals("全局代理", prefs.getString("selected_rule_name", ""))
        assertEquals(template("global.json"), prefs.getString("selected_rule_content", ""))
        // Robolectric keeps the result the activity set before finishing, so it can still be read
        // after the screen is gone.
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(listOf("7", "全局代理", template("global.json")),
            listOf(RulePackageActivity.EXTRA_RULE_ID, RulePackageActivity.EXTRA_RULE_NAME, RulePackageActivity.EXTRA_RULE_CONTENT).map { result.getStringExtra(it) })
        assertTrue(tab.host.runUntil { this.screen is MainActivity })
        // The result is handed to the fragment by hand, with the request code it listens for, and
        // the fragment then updates the rule label.
        tab.fragment.onActivityResult(9802, shadowOf(screen).resultCode, result)
        assertEquals("全局代理", tab.text(R.id.tv_rule_count))

        // the VPN runs on the chosen package's template
        val config = tab.startConfig()
        // The global template's DNS final is dns_remote and lacks the domain the smart-split
        // template has; the node address must appear either way.
        assertTrue(config, config.contains("\"final\": \"dns_remote\"") && !config.contains("partner.example") && config.contains("203.0.113.10"))
    }

    @Test
    fun freshAdminFirstStartFetchesTheSelectedPackage() {
        val tab = SaasTab("admin@example.com", "admin123", node = "1")
        val config = tab.startConfig() // package 6, selected at start-up, its page never opened
        assertTrue(config, config.contains("partner.example") && config.contains("203.0.113.10"))
        assertEquals("智能分流", tab.text(R.id.tv_rule_count))
        // Starting fetched the package content and stored it in prefs.
        assertEquals(template("smart-split.json"), tab.app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getString("selected_rule_content", ""))
    }

    @Test
    fun startWithoutThePackageStartsNothing() {
        val tab = SaasTab("admin@example.com", "admin123", node = "1")
        // With node info cleared, start has to fetch it again, which gives the test a window to
        // break the URL before the rules request is sent.
        GlobalVariables.currentNodeInfo = null
        tab.tapStart()
        // the network goes once the device check and node info are answered; the main looper stays
        // still meanwhile, so the rules request waits behind node info's reply
        assertTrue(tab.host.runUntil { tab.text(R.id.tv_loading_text) == "正在获取节点信息..." })
        // Busy-waits off the main looper for up to 10 seconds until node info is stored, so the
        // URL swap falls after that reply and before the rules request.
        val end = System.currentTimeMillis() + 10_000
        while (GlobalVariables.currentNodeInfo == null && System.currentTimeMillis() < end) Thread.sleep(5)
        // A closed port, so the pending rules request fails.
        GlobalVariables.wf_api_offical = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/"
        assertTrue(tab.host.runUntil { tab.dialogText().contains("获取规则列表失败，请检查网络连接") })
        // No config is left for the service when the rules cannot be fetched.
        assertNull(SingBoxService.pendingConfig)

        TestBackend.start()
        // An id that is not in the android list makes config generation fail and leaves the rule
        // label at its default.
        GlobalVariables.wf_selectRulePackageID = "9" // not in the android list
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.text(R.id.text_status) == "配置生成失败" })
        assertEquals("默认规则", tab.text(R.id.tv_rule_count))
    }

    @Test
    fun officialListWithoutAuthPicksFirstAndReportsFailure() {
        val app = RuntimeEnvironment.getApplication()
        signIn("user@example.com", "user123")
        val prefs = app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the screen opened next reads the flag.
        prefs.edit().putInt("wf_saas_rule_only", 1).commit()
        val host = AppHost()
        val screen = host.open(Intent(app, RulePackageActivity::class.java))
        // With the flag at 1 the request goes without Auth, and only the two public packages come
        // back.
        assertTrue(host.runUntil { rows(screen).size == 2 })
        assertEquals(listOf("智能分流", "全局代理"), names(rows(screen))) // public packages only: no Auth
        assertEquals(listOf(true, false), selected(rows(screen)))
        // With no stored choice, the first package is picked and stored together with its content.
        assertEquals("6", KeychainManager.getString(app, "wf_selectRulePackageID", ""))
        assertEquals(template("smart-split.json"), app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getString("selected_rule_content", ""))

        val silent = ServerSocket(0) // takes the call and never answers
        GlobalVariables.wf_api_offical = "http://127.0.0.1:${silent.localPort}/api/"
        // A value of 0 selects the custom list, which needs Auth.
        prefs.edit().putInt("wf_saas_rule_only", 0).commit() // the custom list
        host.open(Intent(app, RulePackageActivity::class.java)).findViewById<View>(R.id.btn_back).performClick()
        silent.close() // the call of the screen just left fails
        prefs.edit().putInt("wf_saas_rule_only", 1).commit()
        GlobalVariables.wf_api_offical = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/"
        host.open(Intent(app, RulePackageActivity::class.java))
        assertTrue(host.runUntil { dialog?.let { AppHost.texts(it.window!!.decorView).contains("请检查您的网络访问") } == true })
        assertEquals(1, ShadowDialog.getShownDialogs().size) // none on the screen left
        // The failure dialog appears over the screen, which stays open rather than finishing.
        assertFalse(host.screen!!.isFinishing)
        TestBackend.start()
    }
}
