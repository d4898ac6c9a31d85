package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brametra.wanflow.AppHost
import com.brametra.wanflow.UserSteps
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.singbox.SingBoxService
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.utils.KeychainManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** Puts the app's static state back and signs [user] in with the stand-in (test helper of this package). */
internal fun signIn(user: String, pw: String): String {
    val app = RuntimeEnvironment.getApplication()
    TestBackend.start()
    GlobalVariables.wf_selectServerID = ""
    GlobalVariables.wf_selectRulePackageID = ""
    GlobalVariables.currentNodeInfo = null
    GlobalVariables.wf_face_verified = false
    SaaSRuleActivity.saasRuleList.clear()
    SingBoxService.pendingConfig = null
    UserSteps.consent()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
    val token = TestBackend.login(user, pw)
    // earlier tests in this JVM leave the user's devices active
    val devices = api(token, "app/devices/").getJSONArray("data")
    for (i in 0 until devices.length()) api(token, "app/devices/logout", "uuid" to devices.getJSONObject(i).getString("uuid"))
    KeychainManager.setString(app, "wf_token", token)
    return token
}

internal fun api(token: String, path: String, vararg form: Pair<String, String>): JSONObject {
    val request = Request.Builder().url(TestBackend.stub.apiBase() + path).header("Authorization", token)
    if (form.isNotEmpty()) request.post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build())
    return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
}

/** MainActivity's SaaS tab, reached as a returning user does: launcher, then the bottom navigation. */
internal class SaasTab(user: String, pw: String, node: String = "") {
    val app = RuntimeEnvironment.getApplication()
    val token = signIn(user, pw)
    val host = AppHost()
    lateinit var fragment: SaasFragment

    init {
        if (node.isNotEmpty()) KeychainManager.setString(app, "wf_selectServerID", node)
        host.launch()
        assertTrue(host.seen.toString(), host.runUntil {
            // a user who is not face-verified is asked first at start-up: "later"
            (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.takeIf { it.text == "稍后" }?.performClick()
            screen is MainActivity
        })
        val main = host.screen as MainActivity
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_saas
        val opened = SystemClock.uptimeMillis()
        assertTrue(host.runUntil {
            fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as? SaasFragment ?: return@runUntil false
            // also past the screen's one-off VPN state check, 500 ms after it opens
            fragment.view != null && text(R.id.tv_server_name) != app.getString(R.string.loading) && SystemClock.uptimeMillis() - opened >= 700
        })
    }

    fun text(id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()
    fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()
    fun enabled(id: Int) = fragment.requireView().findViewById<View>(id).isEnabled
    fun dialogText() = host.dialog?.let { AppHost.texts(it.window!!.decorView).joinToString(" | ") } ?: ""

    /** Taps start; when the app asks for VPN consent, the user answers [agree]. */
    fun tapStart(agree: Boolean = true) {
        click(R.id.button_start)
        if (shadowOf(app).nextStartedActivity != null) {
            if (agree) ShadowVpnService.setPrepareResult(null)
            fragment.onActivityResult(9801, if (agree) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
    }

    /** Taps start and returns the config the app hands to the core. */
    fun startConfig(): String {
        tapStart()
        assertTrue(dialogText(), host.runUntil { SingBoxService.pendingConfig != null })
        return SingBoxService.pendingConfig!!
    }

    /** Runs the next intent the app sends to SingBoxVpnService, as the host would: on [running], else in a new service. */
    fun deliver(running: ServiceController<SingBoxVpnService>? = null): ServiceController<SingBoxVpnService> {
        var intent: Intent? = null
        assertTrue(host.runUntil { intent = shadowOf(app).nextStartedService; intent != null })
        return (running?.withIntent(intent) ?: Robolectric.buildService(SingBoxVpnService::class.java, intent).create()).startCommand(0, 1)
    }
}
