/*
 * Checks HomeFragment inside MainActivity against TestBackend for a logged-out user, an admin and
 * a plain user. homeAs() stores a login in KeychainManager and launches through AppHost. After
 * that, page() and vm() reach the fragment in fragment_container and its HomeViewModel. The admin
 * test compares the four counters with info/dashboard/, fetched directly. It then steps through
 * the chart tabs and draws BarChartView onto a bitmap canvas to read back the labels and bar
 * heights it produced.
 */
package com.brametra.wanflow.ui.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.UserSteps
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.ui.chart.BarChartView
import com.brametra.wanflow.utils.KeychainManager
import com.google.android.material.tabs.TabLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime

/** Home: the login prompt, the company, and for an admin the counters and the traffic chart per tab. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.start()
        UserSteps.consent()
    }

    /** The Home page of MainActivity, reached through the launcher with a stored login. */
    private fun homeAs(email: String, password: String): AppHost {
        // login() returns the full Authorization value; its first word is stored separately as the
        // token type.
        val auth = TestBackend.login(email, password)
        KeychainManager.setString(app, "wf_token", auth)
        KeychainManager.setString(app, "wf_token_type", auth.substringBefore(' '))
        val host = AppHost().launch()
        // host.seen is printed as the failure message if MainActivity is never reached.
        assertTrue(host.seen.toString(), host.runUntil { screen is MainActivity })
        return host
    }

    /**
     * findFragmentById gives whatever fragment currently fills the container, asserted non-null;
     * Home is the one shown after launch.
     */
    private fun AppHost.home() = (screen as MainActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    private fun AppHost.page() = home().requireView()
    private fun AppHost.vm() = ViewModelProvider(home())[HomeViewModel::class.java]
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun loggedOutShowsPromptAndCompanyOpensLogin() {
        // An empty token is the logged-out state this test needs.
        GlobalVariables.wf_token = ""
        val host = AppHost()
        host.open(Intent(app, MainActivity::class.java))
        val page = host.page()
        assertEquals(app.getString(R.string.please_login), page.text(R.id.tv_company))
        page.findViewById<View>(R.id.tv_company).performClick()
        assertTrue(host.seen.toString(), host.runUntil { screen is LoginActivity })
    }

    @Test
    fun adminSeesCountersAndTrafficChartPerTab() {
        // 2e9 bytes down 10 days ago: in the month only
        TestBackend.stub.addReport(mapOf("uuid" to "home", "status" to "active", "traffic_up" to 1_000_000_000L,
            "traffic_down" to 2_000_000_000L), LocalDateTime.now().minusDays(10))
        val host = homeAs("admin@example.com", "admin123")
        val (page, vm) = host.page() to host.vm()
        assertEquals("Example Tech Co", page.text(R.id.tv_company))
        // Fetched directly with the same token, so the expected counters come from the backend
        // rather than from fixed numbers.
        val counts = OkHttpClient().newCall(Request.Builder().url(GlobalVariables.wf_api_offical + "info/dashboard/")
            .header("Authorization", GlobalVariables.wf_token).build()).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        assertTrue(host.runUntil { page.text(R.id.tv_saas_service_count) == counts.getString("order_count") })
        assertEquals(counts.getString("user_count"), page.text(R.id.tv_employee_auth_count))
        assertEquals(counts.getString("cpe_count"), page.text(R.id.tv_cpe_device_count))
        assertEquals(counts.getString("bandwidth_count"), page.text(R.id.tv_saas_credit_count))

        val noData = page.findViewById<View>(R.id.view_no_data)
        val chart = page.findViewById<ViewGroup>(R.id.chart_container)
        // Tab 0 gives 24 hourly bars, each labelled with two digits.
        assertTrue(host.runUntil { vm.chartData.value!!.size == 24 })
        assertTrue(vm.chartData.value!!.all { it.label.matches(Regex("\\d\\d")) })
        // Today's traffic depends on reports from other tests, so the test derives which of the
        // no-data view and the chart should show instead of fixing it.
        val todayEmpty = vm.chartData.value!!.all { it.value == 0f }
        assertEquals(todayEmpty, noData.visibility == View.VISIBLE)
        assertEquals(!todayEmpty, chart.visibility == View.VISIBLE)

        val tabs = page.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(1)!!.select()
        // Tab 1 gives 7 bars and tab 2 gives 30 daily bars whose labels are two two-digit groups
        // joined by a dash.
        assertTrue(host.runUntil { vm.chartData.value!!.size == 7 })
        tabs.getTabAt(2)!!.select()
        assertTrue(host.runUntil { vm.chartData.value!!.size == 30 })
        val month = vm.chartData.value!!
        assertTrue(month.all { it.label.matches(Regex("\\d\\d-\\d\\d")) })
        // a bar is the larger of up and down speed / 125000
        assertTrue(month.toString(), month.any { it.value >= 2e9f / 86400 / 125000 - 0.01f })
        assertEquals(View.GONE, noData.visibility)
        assertEquals(View.VISIBLE, chart.visibility)

        // 1 shl 30 is the EXACTLY mode of View.MeasureSpec, so the chart is measured and laid out
        // at exactly 600 by 300.
        val view = chart.getChildAt(0).apply { measure(600 or (1 shl 30), 300 or (1 shl 30)); layout(0, 0, 600, 300) }
        val canvas = Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
        // Robolectric's shadow canvas records each drawText call, so the labels can be read back
        // in drawing order.
        val drawn = shadowOf(canvas).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }
        // 30 bars: a label on every 6th and on the last
        assertEquals(listOf(0, 6, 12, 18, 24, 29).map { month[it].label }, drawn.takeLast(6))
        // new data grows in through the view's animation: drawn as it starts, each bar (after the card's background) stands at its height
        (view as BarChartView).updateData(month)
        // Drawn right after updateData, while the growth animation has just started.
        val growing = Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)).also { view.draw(it) }
        val heights = shadowOf(growing).let { c -> (0 until c.roundRectPaintHistoryCount).map { c.getDrawnRoundRect(it).run { bottom - top } } }
        // Only the sign is compared, so the check holds at any animation step: a positive value
        // needs a bar with height and a zero value needs a flat one.
        assertEquals(month.map { it.value > 0 }, heights.takeLast(month.size).map { it > 0 })
    }

    @Test
    fun plainUserGetsNeitherCall() {
        val host = homeAs("user@example.com", "user123")
        val (page, vm) = host.page() to host.vm()
        assertEquals("Example Tech Co", page.text(R.id.tv_company))
        // either call would first set its loading flag, on this thread
        vm.refreshData()
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        assertFalse(vm.serviceDataLoading.value!!)
        assertFalse(vm.chartDataLoading.value!!)
        // The counter keeps its initial 0 and the chart shows no data.
        assertEquals("0", page.text(R.id.tv_employee_auth_count))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.view_no_data).visibility)
    }
}
