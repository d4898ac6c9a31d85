package com.brametra.wanflow

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import com.brametra.wanflow.ui.saas.SaasFragment
import com.brametra.wanflow.ui.verify.FaceVerifyActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Face verification of newbie@example.com (not verified) from the launch, login and SaaS gates. */
@RunWith(RobolectricTestRunner::class)
class FaceVerifyTest {
    /**
     * The gate dialog's message; the tests wait for it as an exact match among the dialog's
     * visible texts.
     */
    private val gate = "您尚未完成实名认证，请先完成认证后再使用服务。"

    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.stub.setAndroidVersion("1.5.0")
        // tearDown resets the same flag, so tests that run later also start with the user
        // unverified.
        TestBackend.stub.setFaceVerified("4", false)
        GlobalApplication.isLoggedIn = false
        // Stored consent lets the launcher skip the privacy dialog.
        UserSteps.consent()
    }

    @After
    fun tearDown() = TestBackend.stub.setFaceVerified("4", false)

    /**
     * Does what the WebView and the user do on a phone: the page at qr_content is completed (the
     * stand-in then redirects to the app's redirect URL), the page's client sees that URL, and
     * the host hands FaceVerifyActivity's result to [caller].
     */
    private fun completeVerification(host: AppHost, caller: Activity) {
        UserSteps.until(host) { screen is FaceVerifyActivity }
        val page = host.screen!!
        val web = page.findViewById<WebView>(R.id.webView)
        // The last URL given to loadUrl, which is the qr_content extra.
        val qr = shadowOf(web).lastLoadedUrl
        assertTrue(qr, qr.startsWith(TestBackend.stub.baseUrl() + "verify/face/"))
        // UserSteps.http does not follow redirects, so the response still carries the Location
        // header; !! fails the test if there is none.
        val redirect = UserSteps.http.newCall(Request.Builder().url(qr).build()).execute().use { it.header("Location") }!!
        // This reaches onPageStarted's redirect branch, which stops loading and finishes with
        // RESULT_OK.
        shadowOf(web).webViewClient.onPageStarted(web, redirect, null)
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // Robolectric does not route results by itself; this delivers the page's result code and
        // intent to the caller's onActivityResult.
        shadowOf(caller).receiveResult(page.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    @Test
    fun launchGateVerifyCompletesThePageAndRefreshesTheUser() {
        UserSteps.storeSession("newbie@example.com", "newbie123")
        val host = AppHost().launch()
        UserSteps.until(host) { UserSteps.shows(this, gate) }
        val launcher = host.screen!!
        assertFalse(GlobalVariables.wf_face_verified)
        UserSteps.press(host, "去认证")
        completeVerification(host, launcher)
        UserSteps.until(host) { screen is MainActivity }
        assertTrue(GlobalVariables.wf_face_verified)
        assertTrue(TestBackend.stub.isFaceVerified("4"))
    }

    @Test
    fun loginGateLaterGoesOnUnverifiedThenSaasAsksAndVerifies() {
        val host = AppHost().launch()
        UserSteps.until(host) { screen is LoginActivity }
        with(host.screen!!) {
            findViewById<CheckBox>(R.id.cb_agree_terms).isChecked = true
            findViewById<EditText>(R.id.et_username).setText("newbie@example.com")
            findViewById<EditText>(R.id.et_password).setText("newbie123")
            findViewById<View>(R.id.btn_login).performClick()
        }
        UserSteps.until(host) { UserSteps.shows(this, gate) }
        UserSteps.press(host, "稍后")
        UserSteps.until(host) { screen is MainActivity }
        assertFalse(GlobalVariables.wf_face_verified)

        // The SaaS screen refuses to accelerate until the user is verified (request 9903).
        val main = host.screen!!
        // A server is selected before the tab opens, so pressing start goes on to the verification
        // check.
        GlobalVariables.wf_selectServerID = "1"
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_saas
        // The fragment is found by a tag built from the menu item id, so the wait ends once
        // MainActivity has added it and created its view.
        UserSteps.until(host) { main.saasPage()?.view != null }
        main.saasPage()!!.requireView().findViewById<View>(R.id.button_start).performClick()
        UserSteps.until(host) { UserSteps.shows(this, "请先完成实名认证后再使用SaaS加速服务") }
        UserSteps.press(host, "去认证")
        completeVerification(host, main)
        // A successful verification does not start acceleration; the page asks for another tap
        // through a toast.
        UserSteps.until(host) { ShadowToast.getTextOfLatestToast() == "认证成功，请再次点击加速" }
        assertTrue(GlobalVariables.wf_face_verified)
    }

    private fun Activity.saasPage() = (this as MainActivity).supportFragmentManager
        .findFragmentByTag(R.id.navigation_saas.toString()) as SaasFragment?
}
