/*
 * Each test builds a SaasTab with a signed-in user and a chosen node, then taps start, reload or
 * stop. It plays the service's part by hand: deliver runs each intent the app sends to
 * SingBoxVpnService in a Robolectric service controller. Refusals are checked through the dialog
 * or toast text, and by pendingConfig and the started-service queue staying empty.
 */
package com.brametra.wanflow.ui.saas

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.singbox.HostTun
import com.brametra.wanflow.singbox.HostTunBuilder
import com.brametra.wanflow.singbox.SingBoxService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The SaaS tab's VPN control: start (consent, face gate, device check, node info), stop and reload. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostTunBuilder::class])
class SaasScreenTest {
    @Test
    fun startReloadStop() {
        val tab = SaasTab("user@example.com", "user123", node = "2")
        assertEquals("US West SS Chain", tab.text(R.id.tv_server_name))
        val connected = tab.app.getString(R.string.connected)
        // Counts as running only once live stats show: the memory text no longer ends in the
        // placeholder and the upload speed is not 0 B/s.
        fun running(status: String) = tab.text(R.id.text_status) == status && tab.text(R.id.tv_connection_status) == connected &&
            tab.enabled(R.id.button_stop) && !tab.text(R.id.tv_singbox_memory).endsWith("--") && tab.text(R.id.tv_upload_speed) != "0 B/s"

        HostTun.reset()
        assertTrue(tab.startConfig().contains("198.51.100.20"))
        var service = tab.deliver()
        assertTrue(tab.host.runUntil { running("已连接") && HostTun.tun != null })

        tab.click(R.id.button_reload)
        // Reload first sends a stop to the running service, which is destroyed here; the start
        // that follows goes to a fresh service.
        tab.deliver(service).destroy() // STOP_VPN
        service = tab.deliver()
        Thread.sleep(400) // past the stop's own check, due on an IO thread 300 ms after the stop: it leaves the new session be
        assertTrue(tab.text(R.id.text_status), tab.host.runUntil { running("已重新加载配置") })

        tab.click(R.id.button_stop)
        // The stop goes to the same service, which must stop itself.
        tab.deliver(service)
        assertTrue(tab.host.runUntil {
            tab.text(R.id.text_status) == "未连接" && tab.text(R.id.tv_singbox_memory) == "内存占用: --" && tab.enabled(R.id.button_start) &&
                shadowOf(service.get()).isStoppedBySelf
        })
    }

    @Test
    fun startRefusedByConsentNodeAndDeviceCheck() {
        val tab = SaasTab("user@example.com", "user123", node = "5") // node 5 is admin-only
        // The node fetch fails before any start, so the server name already shows the failure.
        assertEquals("节点信息获取失败", tab.text(R.id.tv_server_name))

        tab.tapStart(agree = false)
        assertEquals("需要VPN授权才能启动加速服务", ShadowToast.getTextOfLatestToast())
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.dialogText().contains("获取节点信息失败，错误码: 404") })
        GlobalVariables.wf_selectServerID = "4" // a site node: nothing supplies its template
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.text(R.id.text_status) == "配置生成失败" })

        // A second active device on the account makes the start's device check refuse.
        api(tab.token, "app/devices/update", "uuid" to "other-phone", "token" to "t", "os" to "Android", "name" to "other")
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.dialogText().contains("当前使用设备已经超过最大限制，请在设备管理页面设置后重试") })

        // Logging this device out marks it cancelled, so the next check reports it offline.
        api(tab.token, "app/devices/logout", "uuid" to GlobalVariables.wf_uuid)
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.dialogText().contains("当前设备已经被设置为离线，请重新登录") })
        // At the end the start button is enabled again, and no config or service start was left
        // behind.
        assertTrue(tab.enabled(R.id.button_start))
        assertNull(SingBoxService.pendingConfig)
        assertNull(shadowOf(tab.app).nextStartedService)
    }

    @Test
    fun unverifiedUserIsStoppedAtTheFaceGate() {
        val tab = SaasTab("newbie@example.com", "newbie123", node = "1")
        tab.tapStart()
        assertTrue(tab.host.runUntil { tab.dialogText().contains("请先完成实名认证后再使用SaaS加速服务") })
        assertFalse(tab.fragment.requireView().findViewById<android.widget.Switch>(R.id.switch_service).isChecked)
        assertNull(shadowOf(tab.app).nextStartedActivity) // no consent asked
        assertNull(SingBoxService.pendingConfig)
    }
}
