/*
 * Checks which screen a consented launch reaches, depending only on whether the keychain holds a
 * token from a real login against the stub.
 */
package com.brametra.wanflow

import com.brametra.wanflow.utils.KeychainManager
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start-up flow with consent given: LoginActivity without a stored token, MainActivity with a valid one. */
@RunWith(RobolectricTestRunner::class)
class StartupFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun consentGiven() {
        TestBackend.start()
        UserSteps.consent()
    }

    @Test
    fun withoutTokenReachesLogin() {
        val host = AppHost().launch()
        // The screens seen so far become the failure message, which shows where the flow stopped.
        assertTrue(host.seen.toString(), host.runUntil { screen is LoginActivity })
    }

    @Test
    fun withValidTokenReachesMain() {
        // The token comes from the stub's own login endpoint and is stored under the key the first
        // test's login writes.
        KeychainManager.setString(app, "wf_token", TestBackend.login("admin@example.com", "admin123"))
        val host = AppHost().launch()
        assertTrue(host.seen.toString(), host.runUntil { screen is MainActivity })
        assertTrue(GlobalApplication.isLoggedIn)
    }
}
