package com.brametra.wanflow

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command of the README: the backend stand-in runs, the app's URLs point at it, and the
 * launcher activity runs through the start-up flow, printing each screen and dialog it reaches, up
 * to where a user must act (on a first start, the privacy dialog).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = TestBackend.start()
        println("backend stand-in: ${backend.baseUrl()}")
        val host = AppHost { println(it) }.launch()
        val waiting = host.runUntil(30) { dialog?.findViewById<android.view.View>(R.id.btn_agree) != null }
        println(if (waiting) "waiting for the user: privacy dialog" else "stopped at: ${host.screen?.javaClass?.simpleName}")
        assertTrue(waiting)
    }
}
