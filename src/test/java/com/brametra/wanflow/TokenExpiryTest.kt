package com.brametra.wanflow

import android.content.Intent
import com.brametra.wanflow.ui.saas.NodeSelectionActivity
import com.brametra.wanflow.utils.KeychainManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A 401 from app/node/ in the node list: TokenExpiredHandler's dialog, the stored user cleared, the login screen. */
@RunWith(RobolectricTestRunner::class)
class TokenExpiryTest {
    @Test
    fun expiredTokenClearsTheUserAndTheLoginScreenStays() {
        TestBackend.start()
        val app = UserSteps.app
        // A session whose token the backend no longer knows.
        GlobalApplication.isLoggedIn = true
        GlobalVariables.wf_face_verified = true
        GlobalVariables.wf_token = "Bearer expired"
        GlobalVariables.wf_uid = "2"
        KeychainManager.setString(app, "wf_token", GlobalVariables.wf_token)
        KeychainManager.setString(app, "wf_email", "user@example.com")
        val host = AppHost()
        host.open(Intent(app, NodeSelectionActivity::class.java))
        UserSteps.until(host) { UserSteps.shows(this, "您的登录状态已过期，请重新登录") }
        // A rotation takes the first dialog with its screen; the new screen's 401 shows its own.
        val first = host.dialog
        host.screen!!.recreate()
        UserSteps.until(host) { dialog !== first && UserSteps.shows(this, "您的登录状态已过期，请重新登录") }
        val nodes = host.screen!!
        UserSteps.press(host, "重新登录")
        assertTrue(nodes.isFinishing)
        UserSteps.until(host) { screen is LoginActivity }
        assertEquals(listOf("", ""), listOf(GlobalVariables.wf_token, GlobalVariables.wf_uid))
        assertEquals("", KeychainManager.getString(app, "wf_token", "x"))
        assertEquals("", KeychainManager.getString(app, "wf_email", "x"))
        // The login screen waits for the user instead of going on to MainActivity without a token.
        assertFalse(GlobalApplication.isLoggedIn)
        assertFalse(host.screen!!.isFinishing)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
