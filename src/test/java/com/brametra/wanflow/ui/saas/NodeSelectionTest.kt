/*
 * Opens NodeSelectionActivity from the SaaS tab and directly, against TestBackend and against
 * local sockets. SaasTab signs in and holds the host, the app and the fragment. rows() reads the
 * RecyclerView's attached children, so it sees only rows that are laid out. The failure test
 * points wf_api_offical at a port that never answers and at one that is closed, then calls
 * TestBackend.start() at the end for later tests.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.utils.KeychainManager
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** NodeSelectionActivity: the nodes of app/node/, the stored choice, a tap that stores the node; empty and failed lists. */
@RunWith(RobolectricTestRunner::class)
class NodeSelectionTest {
    /**
     * A missing screen or list gives an empty list, so this can be polled before the activity
     * appears.
     */
    private fun rows(screen: android.app.Activity?): List<View> =
        screen?.findViewById<RecyclerView>(R.id.recycler_view_nodes)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList()

    @Test
    fun tapStoresNodeAndStartRunsOnIt() {
        // Starting on node 2 matches the radio assertion below, where the second row is the
        // checked one.
        val tab = SaasTab("user@example.com", "user123", node = "2")
        tab.click(R.id.card_server_info)
        // nodes 1-4 for this user, each with its region flag loaded from region_flag/<flag>.png
        assertTrue(tab.host.runUntil {
            screen is NodeSelectionActivity && rows(screen).size == 4 && rows(screen).all { it.findViewById<ImageView>(R.id.iv_flag).drawable is BitmapDrawable }
        })
        val rows = rows(tab.host.screen)
        assertEquals(listOf("Shanghai Default", "US West SS Chain", "Hong Kong Socks Direct", "Tokyo Site"), rows.map { it.findViewById<TextView>(R.id.tv_node_name).text.toString() })
        assertEquals(listOf(false, true, false, false), rows.map { it.findViewById<RadioButton>(R.id.radio_select).isChecked })

        // The third row is node 3; the tap stores its id and type in the keychain and its id and
        // saas ids in prefs, then returns to MainActivity.
        rows[2].performClick()
        assertEquals("3", KeychainManager.getString(tab.app, "wf_selectServerID", ""))
        assertEquals("socks5-direct", KeychainManager.getString(tab.app, "wf_selectServerType", ""))
        val prefs = tab.app.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        assertEquals("3", prefs.getString("selected_node_id", ""))
        assertEquals("13", prefs.getString("selected_node_saas_ids", ""))
        assertTrue(tab.host.runUntil { screen is MainActivity })

        // The started config must contain node 3's server address, and the tab must show node 3's
        // name.
        assertTrue(tab.startConfig().contains("198.51.100.30"))
        assertEquals("Hong Kong Socks Direct", tab.text(R.id.tv_server_name))
    }

    @Test
    fun emptyListAndFailedCallShowTheirMessages() {
        val app = RuntimeEnvironment.getApplication()
        GlobalVariables.wf_token = signIn("nodevice@example.com", "nodevice123") // sees no node
        val host = AppHost()
        val empty = host.open(Intent(app, NodeSelectionActivity::class.java))
        val noData = empty.findViewById<TextView>(R.id.tv_no_data)
        assertTrue(host.runUntil { noData.visibility == View.VISIBLE && empty.findViewById<View>(R.id.progress_loading).visibility == View.GONE })
        assertEquals(app.getString(R.string.no_data), noData.text.toString())
        assertEquals(0, rows(empty).size)

        // Binding port 0 and closing the socket gives a free port that nothing listens on, so
        // calls to it fail quickly.
        val closedPort = ServerSocket(0).use { it.localPort }
        val silent = ServerSocket(0) // takes the call and never answers
        GlobalVariables.wf_api_offical = "http://127.0.0.1:${silent.localPort}/api/"
        // The screen opened on the silent port is left at once, while its call is still pending.
        host.open(Intent(app, NodeSelectionActivity::class.java)).findViewById<View>(R.id.btn_back).performClick()
        silent.close() // the call of the screen just left fails
        GlobalVariables.wf_api_offical = "http://127.0.0.1:$closedPort/api/"
        host.open(Intent(app, NodeSelectionActivity::class.java))
        assertTrue(host.runUntil { dialog?.let { AppHost.texts(it.window!!.decorView).contains("获取节点列表失败，请检查网络连接") } == true })
        assertEquals(1, ShadowDialog.getShownDialogs().size) // none on the screen left
        // Restarts TestBackend for later tests now that the URL points elsewhere.
        TestBackend.start()
    }
}
