package com.brametra.wanflow

import BackendStub
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** The backend stand-in on a free loopback port, with the app's base URLs pointed at it. */
object TestBackend {
    val stub: BackendStub by lazy { BackendStub.start(0, Paths.get("stubs/backend")) }

    fun start(): BackendStub {
        GlobalVariables.wf_api_offical = stub.apiBase()
        GlobalVariables.wf_api_asset = stub.baseUrl()
        GlobalVariables.wf_api_report = stub.apiBase() + "app-client/status-logs"
        return stub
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
