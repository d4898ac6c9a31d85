/*
 * Hosts DashboardFragment, NotificationsFragment and DeviceManagementFragment in a bare
 * FragmentActivity and checks what each shows. The device test registers a uniquely named device
 * on TestBackend through the API, waits for the fragment's DeviceViewModel to list it, checks its
 * row, and logs it out again at the end.
 */
package com.brametra.wanflow.ui

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.ui.dashboard.DashboardFragment
import com.brametra.wanflow.ui.device.DeviceManagementFragment
import com.brametra.wanflow.ui.device.DeviceViewModel
import com.brametra.wanflow.ui.notifications.NotificationsFragment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The screens that nothing opens, each hosted directly in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner::class)
class NoRouteScreensTest {
    /**
     * android.R.id.content is the activity's root container; commitNow() attaches the fragment
     * synchronously, so requireView() has a view to return.
     */
    private fun host(fragment: Fragment): View {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    /**
     * Posts a form with the current token and closes the response without reading its body.
     */
    private fun call(path: String, form: FormBody.Builder) = OkHttpClient().newCall(Request.Builder().url(GlobalVariables.wf_api_offical + path)
        .header("Authorization", GlobalVariables.wf_token).post(form.build()).build()).execute().close()

    @Test
    fun dashboardAndNotificationsShowTheirViewModelText() {
        assertEquals("This is dashboard Fragment", host(DashboardFragment()).findViewById<TextView>(R.id.text_dashboard).text)
        assertEquals("This is notifications Fragment", host(NotificationsFragment()).findViewById<TextView>(R.id.text_notifications).text)
    }

    @Test
    fun deviceManagementFragmentListsTheUsersDevices() {
        TestBackend.start()
        GlobalVariables.wf_token = TestBackend.login("user@example.com", "user123")
        // Unique per run, so this device cannot collide with devices left on the shared backend.
        GlobalVariables.wf_uuid = "no-route-${System.nanoTime()}"
        call("app/devices/update", FormBody.Builder().add("uuid", GlobalVariables.wf_uuid).add("token", "t").add("os", "Windows 11"))

        val fragment = DeviceManagementFragment()
        val page = host(fragment)
        // ViewModelProvider(fragment) returns the fragment's existing DeviceViewModel, so this
        // reads the same list the screen renders.
        val devices = ViewModelProvider(fragment)[DeviceViewModel::class.java].deviceList
        assertTrue(TestBackend.runUntil { devices.value.orEmpty().any { it.uuid == GlobalVariables.wf_uuid } })
        assertEquals(View.GONE, page.findViewById<View>(R.id.empty_view).visibility)
        val list = page.findViewById<RecyclerView>(R.id.devices_recycler_view)
        val at = devices.value!!.indexOfFirst { it.uuid == GlobalVariables.wf_uuid }
        // RecyclerView binds only rows near the viewport, so the list scrolls to the index first
        // and then waits for a view holder to exist.
        list.scrollToPosition(at)
        assertTrue(TestBackend.runUntil { list.findViewHolderForAdapterPosition(at) != null })
        // The row whose uuid equals wf_uuid must carry the same-device label.
        assertEquals("本机", list.findViewHolderForAdapterPosition(at)!!.itemView.findViewById<TextView>(R.id.device_status).text)
        // Logs the device out so that it does not stay active for other tests.
        call("app/devices/logout", FormBody.Builder().add("uuid", GlobalVariables.wf_uuid))
    }
}
