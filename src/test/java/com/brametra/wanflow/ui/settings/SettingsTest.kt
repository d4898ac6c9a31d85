/*
 * Launches the app as an admin, a plain user or a logged-out user and checks the settings page
 * through its views: the user card, version, link rows, the device row's refusals, the DNS and
 * smart-routing switches, and logout. The switches are checked through both the saved value and a
 * config that NativeSingBoxConfig generates for node 1, fetched straight from the API. setUp and
 * vpnOff reset static state, so each test starts with the VPN marked stopped and remote DNS on.
 * reopen swaps tabs so that a fresh page reads the stored settings.
 */
package com.brametra.wanflow.ui.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.UserSteps
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.singbox.NativeSingBoxConfig
import com.brametra.wanflow.ui.device.DeviceManagementActivity
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.VpnStateManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings: the user card, the version, the switches, the link rows, logout and the device management row. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.start()
        vpnOff()
        UserSteps.consent()
    }

    /** A post left queued at the looper's reset would stall the static LiveData. */
    @After
    fun vpnOff() {
        VpnStateManager.setVpnRunning(false)
        shadowOf(Looper.getMainLooper()).idle()
        // Puts remote DNS back on, which the next test's first switch check expects.
        GlobalVariables.wf_remote_dns = "1"
    }

    /**
     * Stores the login token and its type before launch, so that launching reaches MainActivity
     * signed in, as the wait below asserts.
     */
    private fun launchAs(email: String, password: String): AppHost {
        val auth = TestBackend.login(email, password)
        KeychainManager.setString(app, "wf_token", auth)
        // The type is the token's first word, so Bearer abc gives Bearer; a token with no space
        // would be stored whole.
        KeychainManager.setString(app, "wf_token_type", auth.substringBefore(' '))
        val host = AppHost().launch()
        assertTrue(host.seen.toString(), host.runUntil { screen is MainActivity })
        return host
    }

    /** Taps the [tab] and returns its page once resumed. */
    private fun AppHost.tab(tab: Int = R.id.navigation_settings): View {
        val main = screen as MainActivity
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
        // The page counts as shown only once the container's fragment carries the tab's menu id as
        // its tag and is resumed, so a page still being replaced is not returned.
        val shown = { main.supportFragmentManager.findFragmentById(R.id.fragment_container)!! }
        assertTrue(runUntil { shown().tag == tab.toString() && shown().isResumed })
        return shown().requireView()
    }

    /** A new page reads the stored settings and the VPN state. */
    private fun AppHost.reopen(): View = tab(R.id.navigation_home).let { tab() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppHost.dialogText() = AppHost.texts(dialog!!.window!!.decorView)

    @Test
    fun adminCardVersionLinksAndDeviceManagement() {
        val host = launchAs("admin@example.com", "admin123")
        val page = host.tab()
        assertEquals("Admin Li", page.text(R.id.tv_user_email))
        assertEquals("A", page.text(R.id.tv_avatar_initial))
        assertEquals("admin@example.com", page.text(R.id.tv_user_email_label))
        val role = page.findViewById<TextView>(R.id.tv_user_type)
        assertEquals("管理员", role.text.toString())
        assertEquals(View.VISIBLE, role.visibility)
        // Shadow drawables record the resource they came from, so the admin badge background is
        // checked by its id.
        assertEquals(R.drawable.bg_admin_role, shadowOf(role.background).createdFromResId)
        assertEquals(GlobalVariables.curVersion, page.text(R.id.tv_version_number))

        page.findViewById<View>(R.id.cl_announcement).performClick()
        // The announcement row opens the announce URL that appinfo supplies, as a view intent.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(TestBackend.stub.baseUrl() + "files/announce.html", opened.dataString)
        // With no terms link set, tapping the row gives a toast instead of an intent.
        GlobalVariables.tos_link = ""
        page.findViewById<View>(R.id.cl_service_terms).performClick()
        assertEquals("链接暂未设置", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.cl_device_management).performClick()
        assertTrue(host.seen.toString(), host.runUntil { screen is DeviceManagementActivity })
    }

    @Test
    fun deviceManagementExplainsItselfWithoutTokenTypeOrLogin() {
        val host = launchAs("user@example.com", "user123")
        // An empty token type makes the device row refuse with a dialog, even though the user is
        // logged in.
        GlobalVariables.wf_token_type = ""
        val page = host.tab()
        assertEquals("普通用户", page.text(R.id.tv_user_type))
        page.findViewById<View>(R.id.cl_device_management).performClick()
        assertTrue(host.dialogText().contains("当前账号未开通设备管理权限"))

        GlobalVariables.wf_token = ""
        GlobalApplication.isLoggedIn = false
        // A new host opening MainActivity directly sees the cleared login without going through
        // the launcher.
        val loggedOut = AppHost()
        loggedOut.open(Intent(app, MainActivity::class.java))
        val out = loggedOut.tab()
        assertEquals("未登录", out.text(R.id.tv_user_email))
        assertEquals(View.GONE, out.findViewById<View>(R.id.tv_user_type).visibility)
        out.findViewById<View>(R.id.cl_device_management).performClick()
        assertTrue(loggedOut.dialogText().contains("请先登录"))
        (loggedOut.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(loggedOut.runUntil { screen is LoginActivity })
    }

    @Test
    fun switchesChangeTheNextConfigAndWithLogoutAreRefusedWhileVpnRuns() {
        val host = launchAs("user@example.com", "user123")
        // Node 1 is fetched with the app's own token, so configs can be generated without starting
        // the VPN.
        val node = OkHttpClient().newCall(Request.Builder().url(GlobalVariables.wf_api_offical + "app/node/info/1")
            .header("Authorization", GlobalVariables.wf_token).build()).execute()
            .use { NodeInfo.fromJson(JSONObject(it.body!!.string()).getJSONObject("data")) }
        // Generated afresh on each call, so every assert sees the settings as they are at that
        // moment.
        val config = { NativeSingBoxConfig.generate(app, node) }
        var page = host.tab()
        assertTrue(page.findViewById<Switch>(R.id.switch_dns).isChecked)
        assertFalse(page.findViewById<Switch>(R.id.switch_smart_routing).isChecked)
        // With DNS on and smart routing off, the config has dns_fakeip and no geoip-cn; after both
        // switches flip, the opposite holds.
        assertTrue(config().contains("dns_fakeip"))
        assertFalse(config().contains("geoip-cn"))

        page.findViewById<Switch>(R.id.switch_dns).performClick()
        page.findViewById<Switch>(R.id.switch_smart_routing).performClick()
        assertFalse(config().contains("dns_fakeip"))
        assertTrue(config().contains("geoip-cn"))
        // Once turned off, the DNS switch is saved to the keychain as 0.
        assertEquals("0", KeychainManager.getString(app, "wf_remote_dns", "1"))
        page = host.reopen()
        assertFalse(page.findViewById<Switch>(R.id.switch_dns).isChecked)
        assertTrue(page.findViewById<Switch>(R.id.switch_smart_routing).isChecked)

        // Marking the VPN running and reopening the page disables both switches and logout.
        VpnStateManager.setVpnRunning(true)
        page = host.reopen()
        for (id in listOf(R.id.switch_dns, R.id.switch_smart_routing, R.id.btn_logout)) {
            assertFalse(page.findViewById<View>(id).isEnabled)
            // The click is made even though the view is disabled. Each one must show the
            // stop-first dialog, which is dismissed so the next check sees a new one.
            page.findViewById<View>(id).performClick()
            assertTrue(host.dialogText().contains("请停止服务后再操作"))
            host.dialog!!.dismiss()
        }
        // The refused clicks changed nothing: switch states, generated config and token are as
        // before.
        assertFalse(page.findViewById<Switch>(R.id.switch_dns).isChecked)
        assertTrue(page.findViewById<Switch>(R.id.switch_smart_routing).isChecked)
        assertFalse(config().contains("dns_fakeip"))
        assertTrue(config().contains("geoip-cn"))
        assertTrue(GlobalVariables.wf_token.isNotEmpty())

        VpnStateManager.setVpnRunning(false)
        val logout = host.reopen().findViewById<View>(R.id.btn_logout)
        assertTrue(logout.isEnabled)
        // With the VPN stopped, logout asks for confirmation. Accepting leads to the login screen
        // and clears the token, the email, the stored token and the login flag.
        logout.performClick()
        (host.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.seen.toString(), host.runUntil { screen is LoginActivity })
        assertEquals("", GlobalVariables.wf_token)
        assertEquals("", GlobalVariables.wf_email)
        assertEquals("", KeychainManager.getString(app, "wf_token", "x"))
        assertFalse(GlobalApplication.isLoggedIn)
    }
}
