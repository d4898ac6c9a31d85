/*
 * Runs SingBoxVpnService under Robolectric against TestBackend, with HostTunBuilder in place of
 * VpnService.Builder: addAddress, addRoute and addDnsServer append to the HostTun lists, and
 * establish() records the MTU and returns a HostTun.Tun. The first test drives the whole path.
 * SaasViewModel fetches a node, startService() leaves a config in SingBoxService.pendingConfig and
 * queues a start intent, and the service is built from that intent. The test then compares what
 * reached the host with the config's tun inbound, and stops through a STOP_VPN intent. HostTun is
 * a process-wide object, so host() resets it and the GlobalVariables before each test.
 */
package com.brametra.wanflow.singbox

import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.TestBackend
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.ui.saas.SaasViewModel
import com.brametra.wanflow.utils.SingBoxTrafficMonitor
import com.brametra.wanflow.utils.VpnStateManager
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** What the host's VPN layer was asked for, and the TUN it handed out. */
internal object HostTun {
    /**
     * Each entry is "address/prefix" as passed to addAddress, in call order; duplicates are kept.
     */
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dns = mutableListOf<String>()
    /**
     * Stays -1 until establish() copies the builder's MTU, so an unset value can be told apart
     * from a real one.
     */
    var mtu = -1
    /**
     * Null until establish() has run; the consent test asserts it stays null.
     */
    var tun: Tun? = null

    fun reset() {
        addresses.clear(); routes.clear(); dns.clear(); mtu = -1; tun = null
    }

    /**
     * /dev/null as the TUN. Its number and its close are the host's own: Robolectric reaches a real
     * descriptor's number only by reflection into java.io, which the JVM refuses.
     */
    class Tun : ParcelFileDescriptor(open(File("/dev/null"), MODE_READ_WRITE)) {
        /**
         * Volatile so that a close made on the service's thread is seen by the asserting test
         * thread.
         */
        @Volatile var closed = false
        override fun getFd() = 64
        /**
         * Records the close so that the stop test can assert the service released the TUN.
         */
        override fun close() { closed = true }
    }
}

/**
 * The host's part of VpnService.Builder: Robolectric's Builder cannot parse addresses on the JVM
 * (InetAddress.parseNumericAddress) and has no VPN service behind establish(), so the host records
 * what it is given and hands out the TUN.
 */
@Implements(VpnService.Builder::class)
class HostTunBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { HostTun.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { HostTun.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { HostTun.dns += address }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // The builder keeps its MTU inside a private mConfig object, so it is read by reflection
        // at establish() time, after the setter calls have run.
        HostTun.mtu = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(real, "mConfig"), "mtu")
        // Each establish() makes a new Tun and overwrites HostTun.tun, so only the last one handed
        // out is checked.
        return HostTun.Tun().also { HostTun.tun = it }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostTunBuilder::class])
class SingBoxVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The nanoTime suffix makes the uuid unique to this test instance, so reports other tests left
     * on the shared backend cannot match it.
     */
    private val device = "sbx-" + System.nanoTime()

    @Before
    fun host() {
        TestBackend.start()
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        HostTun.reset()
        GlobalVariables.wf_uuid = device
        // Rule, DNS and speed-limit settings are pinned so that the generated config does not
        // depend on what an earlier test left in GlobalVariables.
        GlobalVariables.wf_saas_rule_only = 1
        GlobalVariables.wf_saas_rules = ""
        GlobalVariables.wf_remote_dns = "1"
        GlobalVariables.wf_upload_limit = 0
        GlobalVariables.wf_download_limit = 0
        // Cleared so that the running-flag assertions see only what this test's service sets.
        VpnStateManager.setVpnRunning(false)
    }

    private fun fetchNode(vm: SaasViewModel, id: String): NodeInfo {
        var node: NodeInfo? = null
        vm.fetchNodeInfo(id, object : SaasViewModel.NodeInfoCallback {
            override fun onSuccess(nodeInfo: NodeInfo) { node = nodeInfo }
            override fun onError(message: String) = fail(message)
        })
        // The callback arrives asynchronously; runUntil's result is asserted, so a reply that
        // never comes fails the test.
        assertTrue(TestBackend.runUntil { node != null })
        // The view model's own start-up check runs 500 ms after it is made; let it pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return node!!
    }

    @Test
    fun vpnServiceRunsFromStartToStop() {
        GlobalVariables.wf_token = TestBackend.login("user@example.com", "user123")
        val vm = SaasViewModel(app)
        fetchNode(vm, "2")
        // Kept so that the wait below can tell, by reference, a status pushed by this run from one
        // left by an earlier run.
        val before = SingBoxVpnService.latestStatus

        vm.startService()
        // Parses the config that startService() left for the service and picks its one inbound of
        // type tun; single() fails if there are none or several.
        val tunInbound = JSONObject(SingBoxService.pendingConfig!!).getJSONArray("inbounds")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("type") == "tun" } }
        // nextStartedService consumes the queued start intent, so the later read gets the STOP_VPN
        // intent instead.
        val start = shadowOf(app).nextStartedService
        assertEquals(SingBoxVpnService::class.java.name, start.component!!.className)
        // The controller creates the service and delivers the captured intent with start id 1.
        val controller = Robolectric.buildService(SingBoxVpnService::class.java, start).create().startCommand(0, 1)

        // Waits, with a limit of 15 passed to runUntil, for both the TUN and a status newer than
        // the one saved above.
        assertTrue(TestBackend.runUntil(15) {
            HostTun.tun != null && SingBoxVpnService.latestStatus.let { it != null && it !== before }
        })
        // The host must receive exactly the first address of the tun inbound, and nothing else.
        assertEquals(listOf(tunInbound.getJSONArray("address").getString(0)), HostTun.addresses)
        assertEquals(tunInbound.getInt("mtu"), HostTun.mtu)
        // A single default route covering all IPv4 destinations.
        assertEquals(listOf("0.0.0.0/0"), HostTun.routes)
        assertEquals(listOf("1.1.1.1"), HostTun.dns) // node 2 is global: dns.final is dns_remote
        assertTrue(VpnStateManager.isVpnRunning())
        // A traffic monitor started before the core's first status takes the core's totals once it
        // comes (the stand-in carries no traffic, so the test plays 5000 and 7000 bytes).
        var counted = false
        val monitor = SingBoxTrafficMonitor { it.uplinkTotal = 5000; it.downlinkTotal = 7000; counted = true }
        monitor.start()
        assertTrue(TestBackend.runUntil(5) { counted })
        assertEquals(Pair(5000L, 7000L), monitor.getCurrentStats())
        monitor.stop()

        // stopService() queues an intent with action STOP_VPN, which is delivered below to the
        // same service instance with start id 2.
        vm.stopService()
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP_VPN", stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        val service = controller.get()
        // The service must call stopSelf and also send a report for this device's uuid; both
        // happen asynchronously.
        assertTrue(TestBackend.runUntil(15) {
            shadowOf(service).isStoppedBySelf && TestBackend.stub.reports().any { it["uuid"] == device }
        })
        val report = TestBackend.stub.reports().single { it["uuid"] == device }
        assertEquals("disconnect", report["status"])
        assertEquals("12", report["saas_id"])
        assertTrue("TUN closed", HostTun.tun!!.closed)
        assertFalse(VpnStateManager.isVpnRunning())
        // Ends the service lifecycle so that the service does not linger into the next test.
        controller.destroy()
    }

    @Test
    fun withoutConsentNoTunIsOpenedAndTheRunningFlagIsCleared() {
        GlobalVariables.wf_token = TestBackend.login("user@example.com", "user123")
        // The config is generated directly, without startService(), because the service is started
        // by hand below.
        SingBoxService.pendingConfig = NativeSingBoxConfig.generate(app, fetchNode(SaasViewModel(app), "1"))
        // A non-null prepare intent means consent is missing, so the service must not build a TUN.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE")) // consent revoked
        VpnStateManager.setVpnRunning(true) // as the start request leaves it
        val controller = Robolectric.buildService(SingBoxVpnService::class.java, Intent(app, SingBoxVpnService::class.java))
            .create().startCommand(0, 1)
        // Waits for the service to clear the flag that the start request had set.
        assertTrue(TestBackend.runUntil(10) { !VpnStateManager.isVpnRunning() })
        assertNull(HostTun.tun)
        // No addAddress call reached the builder either.
        assertTrue(HostTun.addresses.isEmpty())
        controller.destroy()
    }
}
