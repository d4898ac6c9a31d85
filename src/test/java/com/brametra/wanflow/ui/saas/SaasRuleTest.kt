/*
 * Drives the rule page as a user would, reaching it from the SaaS tab or opening it directly, and
 * after each step checks three things: the rows and switch states the list shows, the ids stored
 * under unselectedSaaSRules in wanflow_prefs, and the ip_cidr routes in the config that tapping
 * start produces. rows and switches read the RecyclerView's attached children in order, so a row
 * index here is the rule's position. cidrs turns the config's route rules into a map from CIDR
 * list to outbound for comparison.
 */
package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SaaSRuleActivity: the rules of app/proxy/rule with their switches, the unticked ids kept, and the ticked rules in the VPN's config. */
@RunWith(RobolectricTestRunner::class)
class SaasRuleTest {
    /**
     * A null screen or a missing list gives an empty list, so runUntil conditions on the size keep
     * polling instead of throwing while the page is still loading.
     */
    private fun rows(screen: Activity?): List<View> =
        screen?.findViewById<RecyclerView>(R.id.recycler_view_rules)?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } } ?: emptyList()
    private fun switches(screen: Activity?) = rows(screen).map { it.findViewById<Switch>(R.id.switch_rule) }
    private fun unselected() = RuntimeEnvironment.getApplication().getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getString("unselectedSaaSRules", "")

    @Test
    fun untickedRuleIsStoredAndLeftOutOfTheVpn() {
        val tab = SaasTab("user@example.com", "user123", node = "2")
        assertEquals(listOf("SaaS规则", "点击设置"), listOf(tab.text(R.id.tv_rule_label), tab.text(R.id.tv_rule_count)))
        tab.click(R.id.card_service_rule)
        assertTrue(tab.host.runUntil { screen is SaaSRuleActivity && rows(screen).size == 3 })
        val screen = tab.host.screen
        assertEquals(listOf("白名单 | 办公协作", "黑名单 | 内网直连", "白名单 | 视频会议"), rows(screen).map { it.findViewById<TextView>(R.id.tv_rule_type).text.toString() })
        assertEquals(listOf(true, true, true), switches(screen).map { it.isChecked })
        assertEquals(listOf(true, false, true), switches(screen).map { it.isEnabled }) // the blacklist rule is locked

        // a row rebound while its icon load waits (paused, as during a fling) shows the hidden rule's fallback icon
        val list = screen!!.findViewById<RecyclerView>(R.id.recycler_view_rules)
        val adapter = list.adapter as SaaSRuleAdapter
        // Lets row 0's own icon load finish first, so the only pending request later is the one
        // made by the holder bound by hand below.
        assertTrue(tab.host.runUntil { rows(screen)[0].findViewById<ImageView>(R.id.iv_rule_icon).drawable is BitmapDrawable }) // rule 101's icon
        val row = adapter.onCreateViewHolder(list, 0)
        // With requests paused, the load started by binding rule 101 stays queued while the same
        // holder is rebound to rule 103.
        Glide.with(screen).pauseRequests()
        adapter.onBindViewHolder(row, 0) // rule 101
        adapter.onBindViewHolder(row, 2) // rule 103: no icon, not visible
        Glide.with(screen).resumeRequests()
        // If the queued 101 load were still tied to the holder, resuming would put its bitmap
        // here; the fallback resource shows that the rebind replaced it.
        assertEquals(R.drawable.wanflow_icon_main, shadowOf(row.iconImageView.drawable).createdFromResId)

        switches(screen)[0].performClick()
        assertEquals("101", unselected())
        screen!!.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(tab.host.runUntil { this.screen is MainActivity })

        // the ticked rules go into the config: blacklist direct, whitelist through the node's exit
        assertEquals(mapOf("10.10.0.0/16,172.20.0.0/16" to "direct", "203.0.113.0/24" to "MainProxy"), cidrs(tab.startConfig()))
    }

    private fun cidrs(config: String): Map<String, String> {
        val rules = JSONObject(config).getJSONObject("route").getJSONArray("rules")
        return (0 until rules.length()).map { rules.getJSONObject(it) }.filter { it.has("ip_cidr") }
            .associate { r -> r.getJSONArray("ip_cidr").let { a -> (0 until a.length()).joinToString(",") { a.getString(it) } } to r.getString("outbound") }
    }

    @Test
    fun startAfterRestartLoadsTheRulesWithTheStoredChoices() {
        // rule 101 was unticked in an earlier run; this process has not opened the rule page
        RuntimeEnvironment.getApplication().getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).edit().putString("unselectedSaaSRules", "101").commit()
        val tab = SaasTab("user@example.com", "user123", node = "2")
        // These are the same routes as after unticking on the page, so the stored id is applied at
        // start even though the page never ran.
        assertEquals(mapOf("10.10.0.0/16,172.20.0.0/16" to "direct", "203.0.113.0/24" to "MainProxy"), cidrs(tab.startConfig()))
        assertEquals("点击设置", tab.text(R.id.tv_rule_count))
    }

    @Test
    fun reopenedPageShowsKeptChoicesWithoutSpinner() {
        val app = RuntimeEnvironment.getApplication()
        GlobalVariables.wf_token = signIn("user@example.com", "user123")
        val host = AppHost()
        val first = host.open(Intent(app, SaaSRuleActivity::class.java))
        assertTrue(host.runUntil { rows(first).size == 3 })
        switches(first)[2].performClick()
        first.findViewById<View>(R.id.btn_back).performClick()

        for (fetched in listOf(false, true)) { // the kept list, then a fresh fetch (list gone, as after a restart)
            // Clearing the static list forces the page to fetch the rules again, as a fresh
            // process would.
            if (fetched) SaaSRuleActivity.saasRuleList.clear()
            val again = host.open(Intent(app, SaaSRuleActivity::class.java))
            // Waiting for the spinner to be gone keeps the switch check off a half-loaded page.
            assertTrue(host.runUntil { rows(again).size == 3 && again.findViewById<View>(R.id.progress_loading).visibility == View.GONE })
            assertEquals(listOf(true, true, false), switches(again).map { it.isChecked })
            assertEquals("103", unselected())
        }
    }
}
