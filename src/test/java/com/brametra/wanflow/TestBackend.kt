package com.brametra.wanflow

import BackendStub
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.brametra.wanflow.utils.VpnStateManager
import org.robolectric.Shadows.shadowOf
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.nio.file.Paths
import java.time.Duration

/** The backend stand-in on a free loopback port, with the app's base URLs pointed at it. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub.start(0, Paths.get("stubs/backend")) }

    fun start(): BackendStub {
        resetHost()
        GlobalVariables.wf_api_offical = stub.apiBase()
        GlobalVariables.wf_api_asset = stub.baseUrl()
        GlobalVariables.wf_api_report = stub.apiBase() + "app-client/status-logs"
        return stub
    }

    /**
     * Puts back what a phone starts each process with and Robolectric keeps across the tests of one
     * JVM: lifecycle's shared view-model factory (it holds the first test's Application) and the VPN
     * state's LiveData (a post still queued when a test ended is dropped with the looper, and LiveData
     * posts nothing more while one is pending).
     */
    private fun resetHost() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
            .set(VpnStateManager.vpnStateLiveData, LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
        VpnStateManager.setVpnRunning(true)
        VpnStateManager.setVpnRunning(false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in as the app does and returns the Authorization value, "<token_type> <access_token>". */
    fun login(user: String, password: String): String {
        val form = FormBody.Builder().add("email", user).add("password", password)
            .add("uuid", GlobalVariables.wf_uuid.ifEmpty { "test-device" }).add("os", "Android").add("name", "test").build()
        val body = OkHttpClient().newCall(Request.Builder().url(stub.apiBase() + "user/login").post(form).build())
            .execute().use { it.body!!.string() }
        val json = JSONObject(body)
        return json.optString("token_type", "Bearer") + " " + json.getString("access_token")
    }

    /** Runs the main looper, its clock 100 ms a step, until [done] holds or [seconds] of real time pass. */
    fun runUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
