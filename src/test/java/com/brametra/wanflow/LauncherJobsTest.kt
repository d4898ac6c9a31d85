package com.brametra.wanflow

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.PrivacyPolicyHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.ServerSocket

/** Test helpers: consent, stored session, dialog texts and taps by label. */
internal object UserSteps {
    /**
     * Read from Robolectric on every access, so it always refers to the current test's
     * application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Redirects are not followed, so callers can read Location headers and raw status codes.
     */
    val http = OkHttpClient.Builder().followRedirects(false).build()

    /**
     * commit writes at once, so the launcher sees the consent as soon as it starts.
     */
    fun consent() {
        app.getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_accepted", true).commit()
    }

    /** Stores a login of [user] (and a fixed 64-character device id) as a previous run left it. */
    fun storeSession(user: String, password: String): String {
        // The hash is printed in hex and padded to 62 characters after "T7", for 64 in all; the
        // same user always gets the same id.
        val uuid = "T7" + user.hashCode().toString(16).padStart(62, '0')
        KeychainManager.setString(app, "wf_uuid", uuid)
        GlobalVariables.wf_uuid = uuid
        KeychainManager.setString(app, "wf_token", TestBackend.login(user, password))
        return uuid
    }

    /** Runs the app until [done] holds; fails with the screens and dialogs seen. */
    fun until(host: AppHost, done: AppHost.() -> Boolean) {
        // Waits up to runUntil's default of 15 seconds; on timeout the failure message lists every
        // screen and dialog AppHost saw.
        val ok = host.runUntil(done = done)
        assertTrue(host.seen.toString(), ok)
    }

    /**
     * Empty when no dialog is showing, so shows() returns false instead of throwing.
     */
    fun texts(host: AppHost): List<String> = host.dialog?.let { AppHost.texts(it.window!!.decorView) } ?: emptyList()
    fun shows(host: AppHost, text: String) = text in texts(host)

    /**
     * Searches depth-first and matches only a Button whose text is exactly equal, so plain
     * TextViews with the same words are skipped.
     */
    private fun find(view: View, text: String): View? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the button of the showing dialog labelled [text] and lets its handler run. */
    fun press(host: AppHost, text: String) {
        // The !! calls fail the test if no dialog is showing or no button has that label.
        find(host.dialog!!.window!!.decorView, text)!!.performClick()
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * For dialog views found by id, such as the privacy dialog's links and buttons.
     */
    fun tap(host: AppHost, id: Int) {
        host.dialog!!.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns only the status code; the token is sent as the whole Authorization value, so it must
     * already carry its scheme.
     */
    fun post(path: String, token: String, json: String) = http.newCall(
        Request.Builder().url(TestBackend.stub.apiBase() + path).header("Authorization", token)
            .post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { it.code }
}

/** LauncherActivity: app info, consent, update, session restore. */
@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    private val app = UserSteps.app

    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.stub.setAndroidVersion("1.5.0")
        // The login flag is global and may still be true from another test.
        GlobalApplication.isLoggedIn = false
    }

    @After
    fun tearDown() {
        TestBackend.start()
        TestBackend.stub.setAndroidVersion("1.5.0")
    }

    @Test
    fun appInfoFailureOrRefusalOffersRetryAndSkip() {
        // Port 0 picks a free port and closing the socket leaves nothing listening there, so the
        // app-info request cannot connect.
        GlobalVariables.wf_api_offical = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/"
        val host = AppHost().launch()
        UserSteps.until(host) { UserSteps.shows(this, "请检查您的网络连接!") }
        // The retry asks again; this time the answer is not "success" (no such path).
        GlobalVariables.wf_api_offical = TestBackend.stub.baseUrl() + "missing/"
        // The retry sends the request again, to the address switched above.
        UserSteps.press(host, "重试")
        UserSteps.until(host) { UserSteps.shows(this, "错误") }
        // Skip goes on without app info and ends at the login screen.
        UserSteps.press(host, "跳过")
        UserSteps.until(host) { screen is LoginActivity }
    }

    @Test
    fun consentDialogLinksDisagreeReadAgainAndAgree() {
        val host = AppHost().launch()
        // The privacy dialog is recognised by its agree button rather than by text.
        val privacyDialog = { host.dialog?.findViewById<View>(R.id.btn_agree) != null }
        UserSteps.until(host) { privacyDialog() }
        val base = TestBackend.stub.baseUrl()
        assertEquals("1.5.0", GlobalVariables.newVersion)
        assertEquals(base + "files/app-update.apk", GlobalVariables.app_link)
        assertEquals(base + "files/announce.html", GlobalVariables.announcement_link)
        // Each link opens WebViewActivity with its title and page; back returns to the launcher,
        // where the dialog is still up for the next link.
        for ((link, page, title) in listOf(
            Triple(R.id.tv_user_agreement, "tos", "用户协议"), Triple(R.id.tv_privacy_policy, "privacy", "隐私政策"))) {
            UserSteps.tap(host, link)
            UserSteps.until(host) { screen is WebViewActivity }
            val web = host.screen!!
            assertEquals(title, web.findViewById<TextView>(R.id.title_text).text.toString())
            assertEquals("${base}files/$page.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            web.findViewById<View>(R.id.btn_back).performClick()
            UserSteps.until(host) { screen is LauncherActivity }
        }
        // Disagree shows a refusal dialog, "re-read" brings the privacy dialog back, and consent
        // is saved only when agree is tapped.
        UserSteps.tap(host, R.id.btn_disagree)
        UserSteps.until(host) { UserSteps.shows(this, "您需要同意《用户协议》和《隐私政策》才能使用本应用") }
        UserSteps.press(host, "重新阅读")
        UserSteps.until(host) { privacyDialog() }
        assertFalse(PrivacyPolicyHelper.isPrivacyPolicyAccepted(app))
        UserSteps.tap(host, R.id.btn_agree)
        assertTrue(PrivacyPolicyHelper.isPrivacyPolicyAccepted(app))
        UserSteps.until(host) { screen is LoginActivity }
    }

    @Test
    fun updateDownloadsApkChecksItAndHandsItToTheInstaller() {
        UserSteps.consent()
        // A version above the manifest's 1.5.0 makes the launcher offer an update.
        TestBackend.stub.setAndroidVersion("9.9.9")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Installs from unknown sources start out blocked, so the flow goes through the settings
        // screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val dm = app.getSystemService(DownloadManager::class.java)
        // Robolectric's DownloadManager numbers downloads from 0, which the app reads as "none";
        // a real one starts at 1. An earlier download takes the 0.
        dm.enqueue(DownloadManager.Request(Uri.parse(TestBackend.stub.baseUrl() + "files/tos.html")))
        val host = AppHost().launch()
        UserSteps.until(host) { UserSteps.shows(this, "点击确定更新到最新版本!") }
        UserSteps.press(host, "更新")
        // Installing unknown apps is not yet allowed: the app sends the user to that setting.
        UserSteps.press(host, "前往设置")
        val launcher = host.screen!!
        // The settings screen is started for a result, so it is read from the launcher's shadow
        // rather than through AppHost.
        val settings = shadowOf(launcher).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", settings.action to settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Coming back from settings with installs now allowed makes the launcher enqueue the APK
        // download, which gets id 1.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_OK, null)
        val request = shadowOf(shadowOf(dm).getRequest(1))
        assertEquals(GlobalVariables.app_link, request.uri.toString())
        // The download's target is app-update.apk in the app's external Downloads directory.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk")
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.downloadCardView).visibility)

        // Robolectric downloads nothing: the test plays the system's part.
        request.status = DownloadManager.STATUS_RUNNING
        // 100 of 200 bytes is half, which the launcher's progress display must show as "50%".
        request.totalSize = 200
        request.bytesSoFar = 100
        UserSteps.until(host) { launcher.findViewById<TextView>(R.id.downloadPercentTextView).text == "50%" }
        apk.writeBytes(UserSteps.http.newCall(Request.Builder().url(GlobalVariables.app_link).build()).execute().use { it.body!!.bytes() })
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Robolectric's PackageManager can't read an APK: it is told what this one holds.
        val cert = arrayOf(Signature("0a1b2c3d"))
        // The installed app and the archive get the same certificate; the first archive has
        // another package name, so the check still fails.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = cert
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = "com.other.app"; signatures = cert })
        // Reports download 1 as complete, as the system would.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        val status = launcher.findViewById<TextView>(R.id.downloadStatusTextView)
        UserSteps.until(host) { status.text == "安装包签名校验失败，请重试" }

        // Second try: same package name and same certificate, so the check passes and installation
        // starts.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath,
            PackageInfo().apply { packageName = app.packageName; signatures = cert })
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        val install = "intent: ${Intent.ACTION_VIEW} content://${app.packageName}.fileprovider/app_downloads/app-update.apk"
        // The install intent has no component, so AppHost records it as an "intent:" line with its
        // action and content URI.
        UserSteps.until(host) { install in seen }
    }

    @Test
    fun updateCancelGoesOnToTheSessionCheck() {
        UserSteps.consent()
        // "1.10.0" is older than "1.5.0" as text but newer part by part, so the dialog appearing
        // shows that versions are compared as numbers.
        TestBackend.stub.setAndroidVersion("1.10.0")
        val host = AppHost().launch()
        UserSteps.until(host) { UserSteps.shows(this, "点击确定更新到最新版本!") }
        // Cancelling skips the update, and with no stored session the launcher ends at the login
        // screen.
        UserSteps.press(host, "取消")
        UserSteps.until(host) { screen is LoginActivity }
    }

    @Test
    fun storedTokenRestoresUserRegistersDeviceAndOpensMain() {
        UserSteps.consent()
        val uuid = UserSteps.storeSession("user@example.com", "user123")
        val host = AppHost().launch()
        UserSteps.until(host) { screen is MainActivity }
        assertEquals(listOf("2", "Zhang San", "user@example.com", "Example Tech Co", "user"), with(GlobalVariables) {
            listOf(wf_uid, wf_nickname, wf_email, wf_company, wf_roles) })
        assertEquals(listOf(1, 1, 20, 50), with(GlobalVariables) {
            listOf(wf_user_max_count, wf_saas_rule_only, wf_upload_limit, wf_download_limit) })
        assertTrue(GlobalApplication.isLoggedIn)
        // The launcher registered this device under the stored uuid for user 2, and the device is
        // active.
        assertTrue(TestBackend.stub.devices().any { it["uuid"] == uuid && it["user_id"] == "2" && it["status"] == "active" })
        // The launcher also writes the restored email back to the Keychain.
        assertEquals("user@example.com", KeychainManager.getString(app, "wf_email", ""))
    }

    @Test
    fun deviceRegistrationErrorOffersRetryAndCancel() {
        UserSteps.consent()
        val uuid = UserSteps.storeSession("admin@example.com", "admin123")
        val host = AppHost().launch()
        UserSteps.until(host) { screen is MainActivity }
        // Another device of the user sets this one offline; its next start is refused.
        assertEquals(200, UserSteps.post("app/devices/logout", KeychainManager.getString(app, "wf_token", ""), """{"uuid":"$uuid"}"""))
        // Launching again on the same host starts a second LauncherActivity.
        host.launch()
        val refused = "更新设备信息失败: 错误码 3, 设备已被设置为离线，请重新登录"
        UserSteps.until(host) { UserSteps.shows(this, refused) }
        val first = host.dialog
        UserSteps.press(host, "重试")
        // Retry sends the request again; the identity check shows that a new dialog with the same
        // error appeared.
        UserSteps.until(host) { dialog !== first && UserSteps.shows(this, refused) }
        UserSteps.press(host, "取消")
        // Cancel goes on to MainActivity despite the refusal.
        UserSteps.until(host) { screen is MainActivity }
    }

    @Test
    fun unknownTokenShowsLoginDialogAndLeadsToLogin() {
        UserSteps.consent()
        KeychainManager.setString(app, "wf_token", "Bearer unknown")
        KeychainManager.setString(app, "wf_email", "someone@example.com")
        val host = AppHost().launch()
        UserSteps.until(host) { UserSteps.shows(this, "Token已失效，请重新登录") }
        // The stored email is already cleared while the dialog is still waiting for the user.
        assertEquals("", GlobalVariables.wf_email)
        UserSteps.press(host, "确定")
        UserSteps.until(host) { screen is LoginActivity }
        assertFalse(GlobalApplication.isLoggedIn)
    }
}
