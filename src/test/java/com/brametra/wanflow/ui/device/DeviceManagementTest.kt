/*
 * Drives DeviceManagementActivity against TestBackend. Devices are registered and taken offline
 * through the same HTTP endpoints the app uses. The screen is opened either from MainActivity's
 * settings tab or directly, and the test reads each row's status text, icon and status chip from
 * the RecyclerView. AppHost tracks the current screen and dialog; devices() reads
 * DeviceViewModel's list and row() scrolls a device into view, so each assertion first waits for a
 * uuid to appear in the list. The first test takes offline the devices it left active.
 */
package com.brametra.wanflow.ui.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.UserSteps
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.utils.KeychainManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Device management: the devices of app/devices/ with icon and status, forcing one offline, refresh, empty and failed lists. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.start()
        UserSteps.consent()
    }

    /**
     * The same kind of form post the app's device calls make, authorised with the current token;
     * the response is closed unread.
     */
    private fun post(path: String, body: RequestBody) = OkHttpClient().newCall(Request.Builder().url(GlobalVariables.wf_api_offical + path)
        .header("Authorization", GlobalVariables.wf_token).post(body).build()).execute().close()

    /** Registers a device as the app does; returns its uuid. */
    private fun register(os: String): String = "$os-${System.nanoTime()}".also {
        // The uuid is the os string plus nanoTime, so each call makes a distinct device even for
        // the same os; the os value is what the icon assertions below depend on.
        post("app/devices/update", FormBody.Builder().add("uuid", it).add("token", "t").add("user_id", GlobalVariables.wf_uid)
            .add("os", os).add("name", os).build())
    }

    /**
     * Takes a device offline through the same call; used both to prepare an offline row and to
     * clean up.
     */
    private fun offline(uuid: String) = post("app/devices/logout", FormBody.Builder().add("uuid", uuid).build())

    /**
     * Reads the current value of the activity's DeviceViewModel list, empty before the first load.
     */
    private fun DeviceManagementActivity.devices() = ViewModelProvider(this)[DeviceViewModel::class.java].deviceList.value.orEmpty()

    /** The row of the device [uuid], scrolled into view. */
    private fun AppHost.row(uuid: String): View {
        // Casts the current screen, so calling this when the screen is not
        // DeviceManagementActivity throws ClassCastException.
        val screen = screen as DeviceManagementActivity
        val list = screen.findViewById<RecyclerView>(R.id.devices_recycler_view)
        // indexOfFirst gives -1 for an unknown uuid, which is why callers first wait until the
        // uuid is in the list.
        val at = screen.devices().indexOfFirst { it.uuid == uuid }
        list.scrollToPosition(at)
        assertTrue(runUntil { list.findViewHolderForAdapterPosition(at) != null })
        return list.findViewHolderForAdapterPosition(at)!!.itemView
    }

    private fun View.status() = findViewById<TextView>(R.id.device_status)
    /**
     * createdFromResId is the resource id Robolectric records for a drawable, so icons and chips
     * are compared by resource rather than by pixels.
     */
    private fun View.icon() = shadowOf(findViewById<ImageView>(R.id.device_icon).drawable).createdFromResId
    private fun View.chip() = shadowOf(status().background).createdFromResId

    @Test
    fun listsDevicesAndForcesAnOnlineOneOffline() {
        val auth = TestBackend.login("admin@example.com", "admin123")
        // A stored token and token type let launch() reach MainActivity without the login screen.
        KeychainManager.setString(app, "wf_token", auth)
        // The type is the token's first word, for example "Bearer" from "Bearer unknown".
        KeychainManager.setString(app, "wf_token_type", auth.substringBefore(' '))
        val host = AppHost().launch()
        assertTrue(host.runUntil { screen is MainActivity })
        // Four devices, one for each icon checked below; the mac one is then taken offline to get
        // an offline row.
        val (win, ios, ipad, mac) = listOf("Windows 11", "iOS 17", "iPadOS 17", "macOS 14").map { register(it) }
        offline(mac)

        val main = host.screen as MainActivity
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        assertTrue(host.runUntil { main.findViewById<View>(R.id.cl_device_management) != null })
        main.findViewById<View>(R.id.cl_device_management).performClick()
        // Waits until the last-registered device appears, so the list has loaded after all the
        // registrations.
        assertTrue(host.runUntil { (screen as? DeviceManagementActivity)?.devices()?.any { it.uuid == mac } == true })

        val self = host.row(GlobalVariables.wf_uuid)
        assertEquals("本机", self.status().text)
        assertEquals(R.drawable.bg_status_current, self.chip())
        assertEquals(R.mipmap.wanflowi_icon_android, self.icon())
        assertEquals(R.mipmap.wanflowi_icon_ios, host.row(ios).icon())
        assertEquals(R.mipmap.wanflowi_icon_ipad, host.row(ipad).icon())
        val macRow = host.row(mac)
        assertEquals("离线", macRow.status().text)
        assertEquals(R.drawable.bg_status_offline, macRow.chip())
        assertEquals(R.mipmap.wanflowi_icon_macos, macRow.icon())
        val winRow = host.row(win)
        assertEquals("在线", winRow.status().text)
        assertEquals(R.drawable.bg_status_online, winRow.chip())
        assertEquals(R.mipmap.wanflowi_icon_win, winRow.icon())

        // Tapping the current device or an offline one only shows a toast and opens no dialog;
        // only the online row asks for confirmation.
        host.row(GlobalVariables.wf_uuid).performClick()
        assertEquals("当前为本机设备", ShadowToast.getTextOfLatestToast())
        host.row(mac).performClick()
        assertEquals("该设备已离线，无需操作", ShadowToast.getTextOfLatestToast())
        assertEquals(null, host.dialog)

        host.row(win).performClick()
        assertTrue(AppHost.texts(host.dialog!!.window!!.decorView).contains("点击确定将该设备设置为离线"))
        (host.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val screen = host.screen as DeviceManagementActivity
        assertTrue(host.runUntil { screen.devices().first { it.uuid == win }.status == "cancelled" })
        assertEquals("cancelled", TestBackend.stub.devices().first { it["uuid"] == win }["status"])
        assertEquals("离线", host.row(win).status().text)
        // leaves the admin's active devices as they were
        listOf(ios, ipad).forEach { offline(it) }
    }

    @Test
    fun pullToRefreshReloadsAndEmptyOrFailedListsSaySo() {
        GlobalVariables.wf_token = TestBackend.login("nodevice@example.com", "nodevice123")
        // register() sends wf_uid as user_id, so it is set before a device is added.
        GlobalVariables.wf_uid = "3"
        val host = AppHost()
        val screen = host.open(Intent(app, DeviceManagementActivity::class.java)) as DeviceManagementActivity
        val empty = screen.findViewById<View>(R.id.empty_view)
        val list = screen.findViewById<View>(R.id.devices_recycler_view)
        // With no devices the screen hides the list and shows the empty view.
        assertTrue(host.runUntil { empty.visibility == View.VISIBLE && list.visibility == View.GONE })

        val added = register("Windows 10")
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // the end of the pull gesture: SwipeRefreshLayout calls the listener that the screen set
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(host.runUntil { screen.devices().any { it.uuid == added } && empty.visibility == View.GONE })
        assertEquals(View.VISIBLE, list.visibility)

        // An unknown token makes the device request fail authentication, and the newly opened
        // screen reports this in a dialog.
        GlobalVariables.wf_token = "Bearer unknown"
        val failed = AppHost()
        failed.open(Intent(app, DeviceManagementActivity::class.java))
        assertTrue(failed.runUntil { dialog != null })
        assertTrue(AppHost.texts(failed.dialog!!.window!!.decorView).contains("认证失败，请重新登录"))
    }
}
