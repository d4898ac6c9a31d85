/*
 * Drives LoginActivity from a fresh launch against the backend stub, filling its form through the
 * views and reading back toasts, field errors and the global session state. setUp has to run
 * before each launch, so that the app targets the stub and starts logged out. One test walks
 * refused input and a wrong password, the other a good login and its restore on the next start.
 */
package com.brametra.wanflow

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import com.brametra.wanflow.utils.KeychainManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** LoginActivity, reached as on a first start without a stored token. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = UserSteps.app

    @Before
    fun setUp() {
        TestBackend.start()
        // The device record checked in the second test carries this value as its app_version.
        TestBackend.stub.setAndroidVersion("1.5.0")
        GlobalApplication.isLoggedIn = false
        UserSteps.consent()
    }

    private fun loginScreen(): Pair<AppHost, Activity> {
        val host = AppHost().launch()
        UserSteps.until(host) { screen is LoginActivity }
        // The !! fails at once if the host has no current screen when the wait ends.
        return host to host.screen!!
    }

    private fun Activity.submit(user: String, password: String, terms: Boolean = true) {
        // The checkbox is set first and the click comes last, so each submit sees the whole form;
        // the terms default to accepted.
        findViewById<CheckBox>(R.id.cb_agree_terms).isChecked = terms
        findViewById<EditText>(R.id.et_username).setText(user)
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<android.view.View>(R.id.btn_login).performClick()
    }

    /**
     * Returns null when the layout shows no error, which lets a cleared message be asserted.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun refusedInputAndWrongPasswordShowTheirMessages() {
        val (host, login) = loginScreen()
        login.submit("user@example.com", "user123", terms = false)
        assertEquals(login.getString(R.string.please_agree_terms), ShadowToast.getTextOfLatestToast())
        // A username of only a space counts as empty.
        login.submit(" ", "user123")
        assertEquals(login.getString(R.string.username_empty), login.error(R.id.til_username))
        login.submit("user@example.com", "us ")
        // The username error from the previous submit has been cleared.
        assertEquals(null, login.error(R.id.til_username))
        assertEquals(login.getString(R.string.password_empty), login.error(R.id.til_password))
        login.submit("user@example.com", "wrong-password")
        UserSteps.until(host) { UserSteps.shows(this, "账号或密码错误") }
        // The refused login leaves the token empty.
        assertEquals("", GlobalVariables.wf_token)
    }

    @Test
    fun goodLoginOpensMainAndTheNextStartRestoresIt() {
        val (host, login) = loginScreen()
        login.submit("13800000002", "user123")
        UserSteps.until(host) { screen is MainActivity }
        assertTrue(GlobalApplication.isLoggedIn)
        assertEquals(listOf("2", "user@example.com", "Example Tech Co", "user"),
            with(GlobalVariables) { listOf(wf_uid, wf_email, wf_company, wf_roles) })
        // single fails unless exactly one device record has this install's uuid.
        val device = TestBackend.stub.devices().single { it["uuid"] == GlobalVariables.wf_uuid }
        assertEquals(listOf("2", "active", "1.5.0"), listOf(device["user_id"], device["status"], device["app_version"]))
        val token = KeychainManager.getString(app, "wf_token", "")
        assertTrue(token.startsWith("Bearer "))

        // The next start: a new process restores the session from what the login stored.
        GlobalApplication.isLoggedIn = false
        GlobalVariables.wf_uid = ""
        // Relaunching the same host with those fields cleared shows that the uid and token come
        // back from what the login stored.
        host.launch()
        UserSteps.until(host) { screen is MainActivity }
        assertEquals(token, GlobalVariables.wf_token)
        assertEquals("2", GlobalVariables.wf_uid)
        assertTrue(GlobalApplication.isLoggedIn)
    }
}
