/*
 * Runs the launch screen. After a fade-in it fetches app info, asks for privacy-policy consent and
 * compares versions, then either offers an update or goes on to user-info validation, device
 * registration and the main or login screen. The update path checks install and storage
 * permissions and enqueues the APK with DownloadManager. The completion broadcast receiver, a 500
 * ms polling runnable and a delayed manual status check can each lead to installApk, and
 * isDownloading and downloadID keep them in step. installApk finds the file, checks its package
 * name and signatures against the installed app, and starts the system installer, with fallbacks
 * down to a manual-install dialog. Shared state lives in GlobalVariables: onCreate fills it from
 * KeychainManager and SharedPreferences, server responses overwrite it, and UI work from OkHttp
 * callbacks goes through runOnUiThread.
 */
package com.brametra.wanflow

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.brametra.wanflow.databinding.ActivityLauncherBinding
import com.brametra.wanflow.utils.FaceVerifyFlow
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.PrivacyPolicyHelper

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom

import kotlin.random.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LauncherActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLauncherBinding
    /**
     * DownloadManager ID of the update this activity enqueued, and 0 when none has been enqueued.
     * The receiver, the poller and checkDownloadStatus all filter their queries by it. The poller
     * and checkDownloadStatus return early while it is 0.
     */
    private var downloadID: Long = 0
    /**
     * Assigned in onCreate after the receiver is registered. It stays null only before that point,
     * and every query against it uses a safe call.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * One client carries the app-info, user-info and device-update requests. Its callbacks arrive
     * on OkHttp worker threads, which is why each one wraps its view and dialog work in
     * runOnUiThread.
     */
    private val client = OkHttpClient()
    private val TAG = "LauncherActivity"
    /**
     * The APK that installApk will hand to the installer. It can be set by the poller on success,
     * by checkDownloadStatus from the saved path, or by installApk's own search. installApk
     * searches again only when it is null, missing or zero bytes, and sets it back to null after a
     * failed package check.
     */
    private var downloadedApkFile: File? = null

    /**
     * True from the moment startDownload shows the progress card until a success, failure, cancel
     * or timeout branch clears it. The poller reschedules itself only while it is true, and each
     * delayed check returns early once it is false.
     */
    private var isDownloading: Boolean = false
    private var ifNotConnect: Boolean = false


    private companion object {
        /**
         * Request code used by requestStoragePermissions. onRequestPermissionsResult acts only on
         * 1001, the code checkPermissionAndDownload uses, so a result for this code is passed to
         * super only.
         */
        const val PERMISSION_REQUEST_CODE = 100
        /**
         * onActivityResult matches this code when the unknown-sources settings screen returns, and
         * then checks canRequestPackageInstalls again.
         */
        const val REQUEST_CODE_INSTALL_PERMISSION = 1002 // 请求安装未知应用权限的标识码
    }

    // 下载完成的广播接收器
    private val downloadReceiver = object : BroadcastReceiver() {
        // Acts only when the broadcast's ID equals downloadID, so completions of other apps'
        // downloads are ignored. The status column is then read rather than assumed, because the
        // same action is handled here whether the download succeeded or not.
        override fun onReceive(context: Context, intent: Intent) {
            // -1 is the default when the extra is missing. It does not match any ID this activity
            // stores, since startDownload keeps either a real ID or 0.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadID) {
                Log.d(TAG, "收到下载完成广播，下载ID: $id")
                
                // 查询下载状态
                val query = DownloadManager.Query().setFilterById(downloadID)
                // A null cursor, or one with no rows, takes the else branch below. That branch
                // only logs the problem and leaves isDownloading unchanged.
                val cursor = downloadManager?.query(query)
                
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // getColumnIndex returns -1 for an unknown column, so every column read in
                    // this file is guarded by a non-negative check.
                    if (columnIndex >= 0) {
                        val status = cursor.getInt(columnIndex)
                        Log.d(TAG, "下载状态码: $status")
                        
                        when (status) {
                            // On success the local URI is only logged. installApk is posted to the
                            // main looper one second later, and it finds the file by itself
                            // through the saved path, the DownloadManager columns or the directory
                            // search.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                Log.d(TAG, "下载成功，准备安装APK")
                                binding.downloadStatusTextView.text = "下载完成，准备安装..."
                                
                                // 记录下载文件URI
                                val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                                if (uriIndex >= 0) {
                                    val uriString = cursor.getString(uriIndex)
                                    Log.d(TAG, "下载文件URI: $uriString")
                                }
                                
                                // 延迟1秒后安装
                                Handler(Looper.getMainLooper()).postDelayed({
                                    installApk()
                                }, 1000)
                            }
                            // reason falls back to -1 when the reason column is absent. Setting
                            // isDownloading to false makes the poller stop at its next tick, and
                            // the progress bar and percent label return to 0 so the card reads as
                            // reset.
                            DownloadManager.STATUS_FAILED -> {
                                val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                                val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else -1
                                Log.e(TAG, "下载失败，原因代码: $reason")
                                
                                binding.downloadStatusTextView.text = "下载失败(错误码:$reason)，请重试"
                                binding.downloadProgressBar.progress = 0
                                binding.downloadPercentTextView.text = "0%"
                                isDownloading = false
                            }
                            else -> {
                                // Any status other than success or failure at broadcast time, such
                                // as paused, pending or running, is shown as an error and resets
                                // the card the same way the failure branch does.
                                Log.d(TAG, "下载其他状态: $status")
                                binding.downloadStatusTextView.text = "下载状态异常，请重试"
                                binding.downloadProgressBar.progress = 0
                                binding.downloadPercentTextView.text = "0%"
                                isDownloading = false
                            }
                        }
                    } else {
                        Log.e(TAG, "无法获取下载状态索引")
                    }
                    // The cursor is closed on both paths: here after the rows are read, and in the
                    // else branch when it exists but is empty.
                    cursor.close()
                } else {
                    cursor?.close()
                    Log.e(TAG, "查询下载状态失败")
                }
            }
        }
    }

    /**
     * Time at which startDownload began, in milliseconds. The poller compares it with the current
     * time and asks the user about waiting once more than 60 000 ms have passed. Both the poller
     * and the "keep waiting" button reset it.
     */
    private var downloadStartTime: Long = 0

    /**
     * Order matters here. The view is inflated, storage permission is checked on API 28 and lower,
     * and the completion receiver is registered before any download can be enqueued.
     * DownloadManager and the cancel button are then set up and identity and stored globals are
     * loaded. Last, the fade-in animation runs, and its end action starts getAppInfo, so the
     * network flow begins about 1.5 s after launch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // API Level 28及以下检查权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Runs at launch as well as before a download. On API 29 and above no runtime storage
            // prompt is shown at this point.
            checkStoragePermissions()
        }
        
        // 注册DownloadManager广播接收器
        Log.d(TAG, "注册DownloadManager广播接收器")
        // The flag overload of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED keeps
        // other apps from sending broadcasts to this receiver. Older versions use the two-argument
        // overload with the same filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                downloadReceiver, 
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_NOT_EXPORTED
            )
            Log.d(TAG, "已使用RECEIVER_NOT_EXPORTED标志注册广播接收器")
        } else {
            // Same filter without a flag. It is unregistered in onDestroy either way.
            registerReceiver(
                downloadReceiver, 
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
            Log.d(TAG, "已注册广播接收器（旧版API）")
        }
        
        // 初始化下载管理器
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        
        // 设置取消下载按钮点击事件
        binding.cancelDownloadButton.setOnClickListener {
            Log.d(TAG, "取消下载按钮被点击")
            // Only an active download with a known ID is removed from DownloadManager. Both
            // branches hide the card, clear the poller's pending ticks and continue to
            // prepareGoToMain, so pressing cancel always leaves the update flow.
            if (isDownloading && downloadID != 0L) {
                downloadManager?.remove(downloadID)
                Log.d(TAG, "已从下载管理器移除下载任务: $downloadID")
                binding.downloadCardView.visibility = View.GONE
                isDownloading = false
                downloadProgressHandler.removeCallbacksAndMessages(null)
                prepareGoToMain()
            } else {
                // This branch is reached when nothing is downloading or no ID was assigned. It
                // still drops any pending poll and moves on to login or the main screen.
                Log.d(TAG, "下载未进行中，但用户点击了取消，强制退出下载流程")
                binding.downloadCardView.visibility = View.GONE
                downloadProgressHandler.removeCallbacksAndMessages(null)
                prepareGoToMain()
            }
        }
        
        // 隐藏ActionBar
        supportActionBar?.hide()
        
        // 获取屏幕尺寸
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        
        // 初始化 UUID/会话/设备信息
        GlobalVariables.wf_uuid = getOrGenerateUUID()
        // The session ID is generated again on every launch. wf_uuid, by contrast, persists
        // through KeychainManager. updateAddDevice sends both, together with the device name and
        // OS string set below.
        GlobalVariables.wf_session = generateSessionId()
        // Only name and systemVersion are copied into globals. The model field of DeviceInfo is
        // not read here.
        val deviceInfo = getDeviceInfo()
        GlobalVariables.wf_devicename = deviceInfo.name
        GlobalVariables.wf_os = deviceInfo.systemVersion
        Log.d("WanFlow", "wf_uuid: ${GlobalVariables.wf_uuid}")
        Log.d("WanFlow", "wf_session: ${GlobalVariables.wf_session}")
        Log.d("WanFlow", "wf_devicename: ${GlobalVariables.wf_devicename}")
        Log.d("WanFlow", "wf_os: ${GlobalVariables.wf_os}")
        
        // 从 KeychainManager 读取全局变量
        GlobalVariables.wf_email = KeychainManager.getString(this, "wf_email", "")
        // An empty default means no saved value. prepareGoToMain later tests whether wf_token is
        // empty to choose between validating the session and going to the login screen.
        GlobalVariables.wf_company = KeychainManager.getString(this, "wf_company", "")
        GlobalVariables.wf_phone = KeychainManager.getString(this, "wf_phone", "")
        GlobalVariables.wf_nickname = KeychainManager.getString(this, "wf_nickname", "")
        GlobalVariables.wf_uid = KeychainManager.getString(this, "wf_uid", "")
        GlobalVariables.wf_token_type = KeychainManager.getString(this, "wf_token_type", "")
        GlobalVariables.wf_token = KeychainManager.getString(this, "wf_token", "")
        GlobalVariables.wf_session_expire = KeychainManager.getString(this, "wf_session_expire", "")
        GlobalVariables.wf_selectServerID = KeychainManager.getString(this, "wf_selectServerID", "")
        GlobalVariables.wf_selectRulePackageID = KeychainManager.getString(this, "wf_selectRulePackageID", "")
        // wf_remote_dns is the one keychain value with a non-empty default, "1", which applies
        // when nothing was stored.
        GlobalVariables.wf_remote_dns = KeychainManager.getString(this, "wf_remote_dns", "1")
        GlobalVariables.wf_selectServerSaasIds = KeychainManager.getString(this, "wf_selectServerSaasIds", "")
        
        // 从SharedPreferences获取saas_rule_only值（使用Int类型）
        val sharedPref = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // Read as an Int from wanflow_prefs, the same key and type that saveUserInfo writes, so a
        // value saved from one launch's user info is visible here on the next.
        GlobalVariables.wf_saas_rule_only = sharedPref.getInt("wf_saas_rule_only", 0)

        // 限速（getUserInfo 会从 /user/userinfo 更新，此处作兜底）
        GlobalVariables.wf_upload_limit = sharedPref.getInt("wf_upload_limit", 0)
        GlobalVariables.wf_download_limit = sharedPref.getInt("wf_download_limit", 0)

        // 其它
        GlobalVariables.wf_user_max_count = 0
        Log.d("WanFlow", "wf_email: ${GlobalVariables.wf_email}")
        Log.d("WanFlow", "wf_phone: ${GlobalVariables.wf_phone}")
        Log.d("WanFlow", "wf_nickname: ${GlobalVariables.wf_nickname}")
        Log.d("WanFlow", "wf_uid: ${GlobalVariables.wf_uid}")
        Log.d("WanFlow", "wf_token_type: ${GlobalVariables.wf_token_type}")
        // The token is logged only as a mask. An empty token logs as empty, which makes a missing
        // login visible in the logs without exposing the value.
        Log.d("WanFlow", "wf_token: ${if (GlobalVariables.wf_token.isEmpty()) "" else "***"}")
        Log.d("WanFlow", "wf_session_expire: ${GlobalVariables.wf_session_expire}")
        Log.d("WanFlow", "wf_selectServerID: ${GlobalVariables.wf_selectServerID}")
        Log.d("WanFlow", "wf_selectRulePackageID: ${GlobalVariables.wf_selectRulePackageID}")
        Log.d("WanFlow", "wf_user_max_count: ${GlobalVariables.wf_user_max_count}")
        Log.d("WanFlow", "wf_saas_rule_only: ${GlobalVariables.wf_saas_rule_only}")
        Log.d("WanFlow", "wf_remote_dns: ${GlobalVariables.wf_remote_dns}")

        // 如果规则包ID为空，设置默认值
        if (GlobalVariables.wf_selectRulePackageID.isEmpty()) {
            GlobalVariables.wf_selectRulePackageID = "6"
        }
        
        // The three views start transparent. The logo fades in over 1000 ms, and its end action
        // fades the title and slogan in parallel over 500 ms each. The slogan's end action then
        // starts getAppInfo.
        binding.logoImageView.alpha = 0f
        binding.titleTextView.alpha = 0f
        binding.sloganTextView.alpha = 0f
        
        // 简单动画效果
        binding.logoImageView.animate().alpha(1f).setDuration(1000).withEndAction {
            // The title animation has no end action, so only the slogan's completion drives the
            // next step.
            binding.titleTextView.animate().alpha(1f).setDuration(500).start()
            binding.sloganTextView.animate().alpha(1f).setDuration(500).withEndAction {
                // 动画完成后获取应用信息
                getAppInfo()
            }.start()
        }.start()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver is not registered. The catch keeps
        // destruction from failing on that and only logs it.
        try {
            unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "卸载广播接收器失败", e)
        }
        // Clears every pending tick of the progress poller, so polling stops with the activity.
        downloadProgressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns the stored ID only when it is exactly 64 characters long. Any other stored value is
     * replaced by a fresh ID, which is saved before it is returned. For example, an empty value or
     * a 36-character value is discarded.
     */
    private fun getOrGenerateUUID(): String {
        val stored = KeychainManager.getString(this, "wf_uuid", "")
        // isEmpty is already covered by the length check, since an empty string has length 0, not
        // 64.
        return if (stored.isEmpty() || stored.length != 64) {
            val uuid = generate64BitUUID()
            KeychainManager.setString(this, "wf_uuid", uuid)
            Log.d("WanFlow", "生成并保存新的UUID: $uuid")
            uuid
        } else {
            Log.d("WanFlow", "使用已存在的UUID: $stored")
            stored
        }
    }

    /**
     * Builds 64 characters, each drawn uniformly from the 36 symbols 0-9 and A-Z with
     * SecureRandom. That is the only length getOrGenerateUUID accepts on later launches.
     */
    private fun generate64BitUUID(): String {
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val random = SecureRandom()
        return (1..64).map {
            chars[random.nextInt(chars.length)]
        }.joinToString("")
    }

    /**
     * Produces 64 uppercase hex characters from 32 random bytes. If creating or using SecureRandom
     * throws, it falls back to 64 hex characters drawn with kotlin.random.Random, so the result
     * has the same length and alphabet either way.
     */
    private fun generateSessionId(): String {
        return try {
            val bytes = ByteArray(32)
            val random = SecureRandom()
            random.nextBytes(bytes)
            // "%02X" formats each signed Byte as unsigned, two digits. For example 10 becomes "0A"
            // and -1 becomes "FF", so 32 bytes always give 64 characters.
            val hexString = bytes.joinToString("") { 
                String.format("%02X", it) 
            }
            hexString
        } catch (e: Exception) {
            val chars = "0123456789ABCDEF"
            (1..64).map {
                // Fallback path only. It uses the same 16-symbol alphabet that the hex formatting
                // produces.
                chars[Random.nextInt(chars.length)]
            }.joinToString("")
        }
    }

    /**
     * Chooses the app-info endpoint from the build flavor and sends an asynchronous GET. A
     * transport failure opens the network-error dialog. A successful body is parsed, stored in
     * GlobalVariables, and followed by the privacy consent check and then checkVersionAndProceed.
     * Parse errors and non-success statuses open the retry/skip error dialog.
     */
    private fun getAppInfo() {
        // 使用反射读取BuildConfig.FLAVOR字段
        val apiUrl = try {
            // Reflection reads BuildConfig.FLAVOR. If the class or field does not exist,
            // Class.forName or getDeclaredField throws and the catch branch decides by package
            // name instead.
            val buildConfigClass = Class.forName("com.brametra.wanflow.BuildConfig")
            val field = buildConfigClass.getDeclaredField("FLAVOR")
            val flavor = field.get(null) as String
            
            // 根据不同应用风味选择合适的API URL
            val url = when {
                // Two flavor names add platform and appname query parameters. Any other flavor,
                // including the default one, calls the bare app/appinfo path.
                flavor == "osdwan" -> GlobalVariables.wf_api_offical + "app/appinfo?platform=android&appname=OSDWAN"
                flavor == "esdwan" -> GlobalVariables.wf_api_offical + "app/appinfo?platform=android&appname=ESDWAN"
                else -> GlobalVariables.wf_api_offical + "app/appinfo" // wanflow 或其他默认
            }
            
            Log.d(TAG, "获取到应用风味: $flavor")
            url
        } catch (e: Exception) {
            // 如果反射失败，尝试根据包名判断
            val packageName = applicationContext.packageName
            // Package-suffix matching mirrors the flavor rules. A package name ending in neither
            // suffix gets the bare endpoint.
            val url = when {
                packageName.endsWith("osdwan") -> {
                    Log.d(TAG, "通过包名判断为OSDWAN版本")
                    GlobalVariables.wf_api_offical + "app/appinfo?platform=android&appname=OSDWAN"
                }
                packageName.endsWith("esdwan") -> {
                    Log.d(TAG, "通过包名判断为ESDWAN版本")
                    GlobalVariables.wf_api_offical + "app/appinfo?platform=android&appname=ESDWAN"
                }
                else -> {
                    Log.d(TAG, "通过包名判断为WanFlow版本")
                    GlobalVariables.wf_api_offical + "app/appinfo"
                }
            }
            url
        }
        
        Log.d(TAG, "请求应用信息URL: $apiUrl")
        
        // A plain GET with no Authorization header, because this call happens before any token is
        // checked.
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        // enqueue runs the callbacks off the main thread. Each branch below moves its dialog and
        // view work onto the UI thread.
        client.newCall(request).enqueue(object : Callback {
            // Covers DNS, connection and timeout failures. The dialog offers retry, which calls
            // getAppInfo again, or skip, which goes straight to prepareGoToMain.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // 显示网络错误对话框
                    showNetworkErrorDialog()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the worker thread. A read IOException is sent to onFailure,
                // which shows the network-error dialog, and the return skips parsing. The HTTP
                // status code is not checked, so any body is parsed and judged by its status
                // field.
                val responseData = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    responseData?.let { data ->
                        try {
                            val json = JSONObject(data)
                            // Only status "success" counts. optString gives "" for missing fields.
                            // An empty android_version makes checkVersionAndProceed skip the
                            // update, and empty privacy and terms links make
                            // showPrivacyPolicyDialog skip itself.
                            if (json.optString("status") == "success") {
                                // getJSONObject throws when data is missing. The catch below turns
                                // that into the parse-error dialog.
                                val dataObj = json.getJSONObject("data")
                                GlobalVariables.newVersion = dataObj.optString("android_version")
                                GlobalVariables.app_link = dataObj.optString("android_link")
                                GlobalVariables.tos_link = dataObj.optString("tos_url")
                                GlobalVariables.privacy_link = dataObj.optString("privacy_url")
                                GlobalVariables.announcement_link = dataObj.optString("announce_url")
                                
                                // 记录提取的文件名，便于调试
                                val fileName = extractFileNameFromUrl(GlobalVariables.app_link)
                                // The file name is extracted here only for logging. startDownload
                                // and installApk each extract it again from app_link.
                                Log.d(TAG, "应用下载链接: ${GlobalVariables.app_link}, 提取的文件名: $fileName")
                                Log.d(TAG, "版本信息 - 当前版本: ${GlobalVariables.curVersion}, 新版本: ${GlobalVariables.newVersion}")
                                
                            // 检查隐私政策是否已同意
                            if (!PrivacyPolicyHelper.isPrivacyPolicyAccepted(this@LauncherActivity)) {
                                // Consent comes before the version check. Both branches reach
                                // checkVersionAndProceed unless the user declines the policy and
                                // then confirms leaving.
                                Log.i(TAG, "用户尚未同意隐私政策，显示隐私政策对话框")
                                showPrivacyPolicyDialog()
                            } else {
                                Log.i(TAG, "用户已同意隐私政策，继续启动流程")
                                
                                // 继续正常的版本检查流程
                                checkVersionAndProceed()
                            }
                                
                            } else {
                                // The server's msg goes to the retry/skip dialog. A missing msg
                                // gives an empty message body.
                                val message = json.optString("msg")
                                showErrorDialog(message)
                            }
                        } catch (e: Exception) {
                            // Catches JSON syntax errors and missing required fields. The dialog
                            // again offers retry or skip.
                            Log.e("WanFlow", "JSON解析错误", e)
                            showErrorDialog("数据解析错误")
                        }
                    }
                }
            }
        })
    }
    
    /**
     * 显示隐私政策对话框
     */
    private fun showPrivacyPolicyDialog() {
        // 如果隐私政策和用户协议链接都为空，则跳过对话框
        if (GlobalVariables.privacy_link.isEmpty() && GlobalVariables.tos_link.isEmpty()) {
            // With both links empty there is nothing to show, so the flow goes on as if consent
            // were given.
            Log.w(TAG, "隐私政策和用户协议链接均为空，跳过展示")
            // 直接继续启动流程
            checkVersionAndProceed()
            return
        }
        
        // PrivacyPolicyHelper receives both links and two callbacks. Accept continues to
        // checkVersionAndProceed. Reject opens the exit confirmation, whose "read again" button
        // calls this method again, so the user can only go forward by accepting or leave by
        // quitting.
        PrivacyPolicyHelper.showPrivacyPolicyDialog(
            this,
            GlobalVariables.privacy_link,
            GlobalVariables.tos_link,
            {
                Log.i(TAG, "用户同意隐私政策和用户协议，继续启动流程")
                // 继续正常的版本检查流程
                checkVersionAndProceed()
            },
            {
                Log.i(TAG, "用户拒绝隐私政策和用户协议，退出应用")
                // 显示确认对话框
                showExitConfirmDialog()
            }
        )
    }
    
    /**
     * 显示退出确认对话框
     */
    private fun showExitConfirmDialog() {
        // Not cancelable, so the back key cannot dismiss it and the user must either re-read the
        // policy or quit.
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("您需要同意《用户协议》和《隐私政策》才能使用本应用")
            .setPositiveButton("重新阅读") { _, _ ->
                // 重新显示隐私政策对话框
                showPrivacyPolicyDialog()
            }
            .setNegativeButton("退出应用") { _, _ ->
                // 确认退出应用
                Log.i(TAG, "用户确认退出应用")
                // finish ends this activity first.
                finish()
                // killProcess then ends the whole app process, including any other components
                // running in it.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 检查版本并继续流程
     */
    private fun checkVersionAndProceed() {
        // There are three outcomes. A newer server version opens the update dialog. The same or an
        // older version goes to prepareGoToMain. An empty server version, meaning the field was
        // missing, also goes to prepareGoToMain.
        if (GlobalVariables.newVersion.isNotEmpty()) {
            // Compares newVersion with curVersion field by field as numbers, using
            // isNewVersionAvailable.
            if (isNewVersionAvailable(GlobalVariables.newVersion, GlobalVariables.curVersion)) {
                Log.d("WanFlow", "当前版本: ${GlobalVariables.curVersion}")
                Log.d("WanFlow", "新版本: ${GlobalVariables.newVersion}")
                // 显示更新询问对话框(有新版本)
                showUpdateDialog()
            } else {
                Log.d("WanFlow", "不需要更新，当前版本最新")
                prepareGoToMain()
            }
        } else {
            Log.d("WanFlow", "获取版本信息失败")
            prepareGoToMain()
        }
    }

    // 从URL中提取文件名
    private fun extractFileNameFromUrl(url: String): String {
        // Returns the last path segment of the URL, leaving out the query. For example, a URL
        // whose path is /dl/app-2.1.apk with a query string attached gives app-2.1.apk. A path
        // ending in '/', an empty path or a parse exception gives the default name.
        return try {
            val uri = url.toUri()
            val path = uri.path
            // For a relative or empty string, toUri can give a null or empty path. Both cases fall
            // through to the default.
            if (path != null) {
                val lastSlashIndex = path.lastIndexOf('/')
                // The second condition rejects a trailing slash. For /dl/ the last slash is at
                // index 3, which equals length − 1, so the default is used instead of an empty
                // name.
                if (lastSlashIndex != -1 && lastSlashIndex < path.length - 1) {
                    // 提取URL中的文件名
                    return path.substring(lastSlashIndex + 1)
                }
            }
            // 如果无法提取文件名，使用默认文件名
            "wanflow.apk"
        } catch (e: Exception) {
            Log.e(TAG, "提取文件名失败: ${e.message}", e)
            // 默认文件名
            "wanflow.apk"
        }
    }

    /**
     * Retry runs the whole app-info request again. Skip goes straight to prepareGoToMain, which
     * bypasses both the privacy consent check and the version check.
     */
    private fun showNetworkErrorDialog() {
        AlertDialog.Builder(this)
            .setTitle("网络错误")
            .setMessage("请检查您的网络连接!")
            .setPositiveButton("重试") { _, _ ->
                getAppInfo()
            }
            .setNegativeButton("跳过") { _, _ ->
                prepareGoToMain()
            }
            .show()
    }

    /**
     * Same choices as the network dialog, but shown for server-reported errors and parse errors,
     * with the given message.
     */
    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("错误")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ ->
                getAppInfo()
            }
            .setNegativeButton("跳过") { _, _ ->
                prepareGoToMain()
            }
            .show()
    }

    /**
     * "Update" goes into the permission gates and then the download. Any exception thrown
     * synchronously there falls back to opening app_link in a viewer through ACTION_VIEW. "Cancel"
     * continues to prepareGoToMain without updating.
     */
    private fun showUpdateDialog() {
        AlertDialog.Builder(this)
            .setTitle("更新")
            .setMessage("点击确定更新到最新版本!")
            .setPositiveButton("更新") { _, _ ->
                try {
                    // Returns early while waiting for a permission. The download then resumes from
                    // onActivityResult or onRequestPermissionsResult.
                    checkPermissionAndDownload()
                } catch (e: Exception) {
                    Log.e("WanFlow", "无法开始下载", e)
                    // 如果下载失败，尝试打开浏览器下载
                    try {
                        // Its own try keeps a missing handler for the link from crashing the
                        // dialog callback.
                        val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("WanFlow", "无法打开更新链接", e)
                    }
                }
            }
            .setNegativeButton("取消") { _, _ ->
                prepareGoToMain()
            }
            .show()
    }

    /**
     * Shown only from checkPermissionAndDownload, and only on API 26 and above. "Go to settings"
     * opens this app's unknown-sources page for a result. Cancel, or a failure to open settings,
     * falls back to opening the download link externally. The dialog is not cancelable, so one of
     * the two buttons must be chosen.
     */
    private fun showInstallPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要安装权限")
            .setMessage("为了安装应用更新，需要您授予安装未知应用的权限。\n\n点击\"前往设置\"后，请在设置页面中开启\"允许安装未知应用\"开关。")
            .setPositiveButton("前往设置") { _, _ ->
                try {
                    // 打开应用的安装未知应用权限设置页面
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // ACTION_MANAGE_UNKNOWN_APP_SOURCES with a package: URI opens the toggle
                        // for this app only.
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        intent.data = Uri.parse("package:${packageName}")
                        // The result comes back to onActivityResult with code 1002, where
                        // canRequestPackageInstalls is checked again.
                        startActivityForResult(intent, REQUEST_CODE_INSTALL_PERMISSION)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "无法打开设置页面", e)
                    Toast.makeText(this, "无法打开设置页面，将使用浏览器下载", Toast.LENGTH_SHORT).show()
                    // 回退到浏览器下载
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "无法打开更新链接", e)
                    }
                }
            }
            .setNegativeButton("取消") { _, _ ->
                Toast.makeText(this, "未授予安装权限，将使用浏览器下载", Toast.LENGTH_SHORT).show()
                // 回退到浏览器下载
                try {
                    val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "无法打开更新链接", e)
                }
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Gates run in a fixed order: the install permission on API 26 and above, then storage write
     * permission on API 28 and below, then startDownload. Each gate returns early and resumes from
     * its callback. onActivityResult calls this method again, which runs both gates once more.
     * onRequestPermissionsResult calls startDownload directly, because the install gate has
     * already passed by then.
     */
    private fun checkPermissionAndDownload() {
        // 检查安装未知应用权限 (仅Android 8.0及以上版本需要)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls reports whether the user has allowed this app to install
            // packages. Without that, the installer intent later would be refused.
            if (!packageManager.canRequestPackageInstalls()) {
                Log.d(TAG, "需要安装未知应用权限，引导用户授权")
                showInstallPermissionDialog()
                return
            }
        }
        
        // 检查存储权限 (仅API Level 28及以下需要)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // API 29 and above skip this gate, because the download goes to the app-specific
            // directory there.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
                // 1001 is the only request code that onRequestPermissionsResult handles.
                return // 等待权限回调后再继续
            }
        }
        
        // 只有在所有安全相关的权限都授予后才开始下载
        startDownload()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request from checkPermissionAndDownload is handled here. Grant starts
        // the download, and denial or an empty result, such as a cancelled prompt, falls back to
        // opening the link externally.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload()
            } else {
                // 用户拒绝权限，使用浏览器下载
                try {
                    val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("WanFlow", "无法打开更新链接", e)
                }
            }
        }
    }
    
    /**
     * FaceVerifyFlow gets the first look at every result. When it returns true, the result is
     * treated as handled and the install-permission check below is skipped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // 优先交给活体识别流程处理本次结果
        if (FaceVerifyFlow.handleActivityResult(this, requestCode, resultCode, data)) {
            return
        }
        
        // Re-reads the install permission on return from settings, because the result code from
        // that screen is not used.
        if (requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
            // 检查用户是否已授予安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If granted, checkPermissionAndDownload runs again from the top, which may still
                // stop at the storage gate on API 28 and below.
                if (packageManager.canRequestPackageInstalls()) {
                    Log.d(TAG, "用户已授予安装未知应用权限")
                    // 权限已授予，继续检查其他权限并开始下载
                    checkPermissionAndDownload()
                } else {
                    Log.d(TAG, "用户未授予安装未知应用权限")
                    Toast.makeText(this, "未授予安装权限，将使用浏览器下载", Toast.LENGTH_LONG).show()
                    // 回退到浏览器下载
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "无法打开更新链接", e)
                    }
                }
            }
        }
    }
    
    private fun startDownload() {
        // 检查下载链接是否有效
        if (GlobalVariables.app_link.isEmpty()) {
            // Without a link there is nothing to enqueue. The method returns before any view
            // change or timer is set up.
            Log.e(TAG, "下载链接为空")
            return
        }

        // Starting point for the poller's 60-second timeout prompt.
        downloadStartTime = System.currentTimeMillis() // 记录下载开始时间
        
        Log.d(TAG, "开始下载APK，链接: ${GlobalVariables.app_link}")
        
        try {
            // 从下载链接中提取文件名
            val fileName = extractFileNameFromUrl(GlobalVariables.app_link)
            // The same name is used for the stale-file cleanup, the DownloadManager destination,
            // the saved path, and the first name installApk looks for.
            Log.d(TAG, "从链接提取的文件名: $fileName, 当前版本: ${GlobalVariables.curVersion}, 新版本: ${GlobalVariables.newVersion}")
            
            // 确保我们有一个可用的下载目录
            val downloadDir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // Mirrors the destination chosen on the request below while external storage is
                // mounted: the app-specific Downloads directory on API 29 and above, the public
                // one below that. The internal directory is used only to build the expected path
                // and the cleanup list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+使用应用专用目录
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    Log.d(TAG, "使用应用专用存储目录: ${dir?.absolutePath}")
                    dir
                } else {
                    // Android 9及以下使用公共下载目录
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    Log.d(TAG, "使用公共下载目录: ${dir?.absolutePath}")
                    dir
                }
            } else {
                // 如果外部存储不可用，使用内部存储
                val dir = getDir("downloads", Context.MODE_PRIVATE)
                Log.d(TAG, "外部存储不可用，使用内部存储: ${dir.absolutePath}")
                dir
            }
            
            // 确保目录存在
            if (downloadDir != null && !downloadDir.exists()) {
                // mkdirs returns false when creation fails. The result is only logged.
                val success = downloadDir.mkdirs()
                Log.d(TAG, "创建下载目录: ${downloadDir.absolutePath}, 结果: $success")
            }
            
            // Expected location of the finished APK. It is saved to prefs for installApk and
            // checkDownloadStatus.
            val destinationFile = File(downloadDir, fileName)
            Log.d(TAG, "下载文件将保存到: ${destinationFile.absolutePath}")
            
            // 删除可能已存在的同名文件
            val filesToDelete = listOf(
                File(downloadDir, fileName),
                File(downloadDir, "wanflow_update_${GlobalVariables.newVersion}.apk"),
                File(downloadDir, "wanflow_android_${GlobalVariables.newVersion}.apk"),
                File(downloadDir, "wanflow.apk")
            )
            
            // Deletes leftovers under the target name and the other names that installApk tries
            // when it searches. This way a file from an earlier download cannot be picked up as
            // this one.
            for (file in filesToDelete) {
                if (file.exists()) {
                    val success = file.delete()
                    Log.d(TAG, "删除旧文件: ${file.absolutePath}, 结果: $success")
                }
            }

            // 显示下载进度条
            binding.downloadCardView.visibility = View.VISIBLE
            // The card is shown and isDownloading is set before enqueue. A cancel tap during setup
            // therefore finds an active flag, although downloadID may still be 0 at that moment.
            binding.downloadStatusTextView.text = "正在下载更新..."
            binding.downloadProgressBar.progress = 0
            binding.downloadPercentTextView.text = "0%"
            isDownloading = true

            // DownloadManager.Request throws IllegalArgumentException for URIs that are not http
            // or https. That throw lands in the catch below, which opens the link externally.
            val request = DownloadManager.Request(GlobalVariables.app_link.toUri())
                .setTitle("万联SDWAN更新")
                .setDescription("正在下载新版本 ${GlobalVariables.newVersion}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                
            // 根据不同Android版本设置不同的存储路径
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Destination per API level. Both use fileName, so the file lands at the path
                // computed above while external storage is mounted.
                request.setDestinationInExternalFilesDir(
                    this, 
                    Environment.DIRECTORY_DOWNLOADS, 
                    fileName
                )
                Log.d(TAG, "Android 10+: 使用应用专用存储目录")
            } else {
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, 
                    fileName
                )
                Log.d(TAG, "Android 9-: 使用公共下载目录")
            }
            
            // 允许通过计费网络和漫游网络下载
            request.setAllowedOverMetered(true)
            // Metered and roaming networks are both allowed, so the download is not held back on
            // mobile data.
            request.setAllowedOverRoaming(true)

            Log.d(TAG, "下载请求设置完成，目标文件: ${destinationFile.absolutePath}")
            // A null downloadManager gives 0. The check below treats that the same as a failed
            // enqueue.
            downloadID = downloadManager?.enqueue(request) ?: 0
            Log.d(TAG, "添加到下载队列，下载ID: $downloadID")
            
            // 保存下载信息到SharedPreferences，便于之后查找和验证
            val prefs = getSharedPreferences("wanflow_download", Context.MODE_PRIVATE)
            // Saved in wanflow_download so installApk and checkDownloadStatus can find the file
            // from prefs, independent of the in-memory field.
            prefs.edit().apply {
                putString("last_download_filename", fileName)
                putLong("last_download_id", downloadID)
                putString("last_download_url", GlobalVariables.app_link)
                // 保存预期的文件路径
                putString("last_download_path", destinationFile.absolutePath)
                apply()
            }
            
            Log.d(TAG, "已保存下载信息: fileName=$fileName, downloadID=$downloadID, path=${destinationFile.absolutePath}")

            // 如果下载ID有效，启动进度监控
            if (downloadID != 0L) {
                // Two watchers start. The poller begins right away and repeats every 500 ms. A
                // single check runs after 30 s, and it may keep rechecking every 10 s while the
                // download is still running.
                startDownloadProgressMonitor()
                
                // 延迟30秒后手动检查下载状态（如果广播未及时触发）
                Handler(Looper.getMainLooper()).postDelayed({
                    // The 30-second check is skipped if any other watcher has already ended the
                    // download by then.
                    if (isDownloading) {
                        Log.d(TAG, "30秒后执行手动检查下载状态")
                        checkDownloadStatus()
                    }
                }, 30000)
            } else {
                // A zero ID means nothing was queued. The card is hidden and the link opened
                // externally instead.
                Log.e(TAG, "下载管理器返回无效的下载ID")
                binding.downloadCardView.visibility = View.GONE
                isDownloading = false
                
                // 如果DownloadManager失败，尝试直接打开URL
                val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
                startActivity(intent)
            }
        } catch (e: Exception) {
            // Any exception during setup, such as an unsupported URI scheme or a destination
            // error, hides the card and hands the link to an external viewer.
            Log.e(TAG, "下载出错: ${e.message}", e)
            binding.downloadCardView.visibility = View.GONE
            isDownloading = false
            // 尝试直接打开浏览器
            val intent = Intent(Intent.ACTION_VIEW, GlobalVariables.app_link.toUri())
            startActivity(intent)
        }
    }

    /**
     * Handler on the main looper that carries only the poller's ticks. Calling
     * removeCallbacksAndMessages(null) on it stops polling without affecting the other one-off
     * Handlers in this class.
     */
    private val downloadProgressHandler = Handler(Looper.getMainLooper())
    /**
     * Each tick queries this download's status, updates the card, checks the 60-second timeout,
     * and posts the next tick after 500 ms while isDownloading is still true.
     */
    private val downloadProgressRunnable = object : Runnable {
        override fun run() {
            // Ends the chain once any path clears the flag or no ID exists. No further tick is
            // posted from here.
            if (!isDownloading || downloadID == 0L) {
                return
            }

            // The query is filtered by the current downloadID, so only this activity's request is
            // read.
            val query = DownloadManager.Query().setFilterById(downloadID)
            val cursor = downloadManager?.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                val statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusColumnIndex >= 0) {
                    val status = cursor.getInt(statusColumnIndex)
                    when (status) {
                        // The pause text is set only when the reason column exists. Polling
                        // continues, so a resumed download is picked up on a later tick.
                        DownloadManager.STATUS_PAUSED -> {
                            Log.d(TAG, "下载暂停")
                            val reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            if (reasonColumnIndex >= 0) {
                                val reason = cursor.getInt(reasonColumnIndex)
                                Log.d(TAG, "下载暂停原因: $reason")
                                binding.downloadStatusTextView.text = "下载暂停，点击取消重试"
                            }
                        }
                        DownloadManager.STATUS_PENDING -> {
                            Log.d(TAG, "下载等待中")
                            binding.downloadStatusTextView.text = "等待下载..."
                        }
                        // Progress is a whole percentage. For example, 3 145 728 of 10 485 760
                        // bytes gives 314 572 800 / 10 485 760 = 30, shown as 30%. A total of 0 or
                        // less, which happens while the size is unknown, leaves the bar as it is.
                        DownloadManager.STATUS_RUNNING -> {
                            val bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            
                            if (bytesSoFarIndex >= 0 && totalSizeIndex >= 0) {
                                val bytesSoFar = cursor.getLong(bytesSoFarIndex)
                                val totalSize = cursor.getLong(totalSizeIndex)
                                
                                if (totalSize > 0) {
                                    // Long arithmetic keeps bytesSoFar × 100 from overflowing for
                                    // large files before the division.
                                    val progress = (bytesSoFar * 100 / totalSize).toInt()
                                    binding.downloadProgressBar.progress = progress
                                    binding.downloadPercentTextView.text = "$progress%"
                                    
                                    Log.d(TAG, "下载进度: $progress%")
                                    
                                    // 当进度到达100%时，准备安装
                                    if (progress >= 100) {
                                        // 如果进度已达到100%但状态仍为RUNNING，可能需要特殊处理
                                        Log.d(TAG, "下载进度100%但状态仍为RUNNING，尝试强制安装")
                                        binding.downloadStatusTextView.text = "下载完成，准备安装..."
                                        // Reaching 100% while the status still reads RUNNING is
                                        // taken as done. The flag is cleared and installApk is
                                        // scheduled one second later.
                                        isDownloading = false
                                        // 延迟1秒开始安装流程
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            installApk()
                                        }, 1000)
                                        // Closes the cursor and returns, which skips both the
                                        // timeout check and the next tick.
                                        cursor.close()
                                        return
                                    }
                                }
                            }
                        }
                        // Records the local file, fills the bar and sets the ready text. Three
                        // seconds later installApk runs only if the status text still equals that
                        // ready message at that moment. The install paths replace that text when
                        // they fail.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // 获取下载文件路径
                            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                            // COLUMN_LOCAL_URI is a file URI string. Its path part becomes
                            // downloadedApkFile, which installApk then uses first if it exists and
                            // is not empty.
                            if (uriIndex >= 0) {
                                val uri = cursor.getString(uriIndex)
                                if (uri != null) {
                                    val path = uri.toUri().path
                                    if (path != null) {
                                        downloadedApkFile = File(path.replace("file://", ""))
                                    }
                                }
                            }
                            
                            // Shows completion straight away. Clearing isDownloading below means
                            // no further tick is posted.
                            binding.downloadProgressBar.progress = 100
                            binding.downloadPercentTextView.text = "100%"
                            binding.downloadStatusTextView.text = "下载完成，准备安装..."
                            
                            // 下载完成，停止进度监控
                            isDownloading = false
                            
                            // 已经收到STATUS_SUCCESSFUL状态，等待一段时间，如果广播未触发，手动调用安装
                            Handler(Looper.getMainLooper()).postDelayed({
                                // 如果状态文本仍然是准备安装，可能广播未触发
                                if (binding.downloadStatusTextView.text == "下载完成，准备安装...") {
                                    // Fallback install in case no other path has started one yet.
                                    Log.d(TAG, "下载状态仍为'准备安装'，可能广播未触发，手动安装")
                                    installApk()
                                }
                            }, 3000) // 3秒后检查
                        }
                        // The card resets and polling stops. The user can then cancel through the
                        // button, which continues to prepareGoToMain.
                        DownloadManager.STATUS_FAILED -> {
                            val reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            val reason = if (reasonColumnIndex >= 0) cursor.getInt(reasonColumnIndex) else -1
                            Log.e(TAG, "下载失败，原因代码: $reason")
                            binding.downloadStatusTextView.text = "下载失败，请重试"
                            binding.downloadProgressBar.progress = 0
                            binding.downloadPercentTextView.text = "0%"
                            isDownloading = false
                        }
                    }
                }
                cursor.close()
            } else {
                // An empty or null cursor usually means the download is no longer known. Polling
                // continues, and each such tick posts a 5-second check. The first check that finds
                // isDownloading still true hides the card and continues to prepareGoToMain.
                cursor?.close()
                Log.e(TAG, "查询下载状态失败，可能下载ID无效")
                // 如果查询失败，显示提示并提供取消选项
                binding.downloadStatusTextView.text = "下载状态未知，请取消重试"
                
                // 延迟5秒后，如果还在下载状态，自动取消
                Handler(Looper.getMainLooper()).postDelayed({
                    // Later checks see the flag already cleared and do nothing.
                    if (isDownloading) {
                        Log.d(TAG, "持续查询失败，自动取消下载")
                        binding.downloadCardView.visibility = View.GONE
                        isDownloading = false
                        prepareGoToMain()
                    }
                }, 5000)
            }
            
            // 检查是否超过1分钟未完成
            val currentTime = System.currentTimeMillis()
            // Measured from downloadStartTime, for example with the start at t and this tick at t
            // + 60.5 s. The time is reset before the dialog is shown, so the next prompt cannot
            // come before another 60 s, instead of on every 500 ms tick.
            if (currentTime - downloadStartTime > 60000) { // 1分钟超时
                Log.d(TAG, "下载超过1分钟未完成，询问用户是否继续等待")
                // 重置计时，避免每次轮询都弹出新的对话框
                downloadStartTime = System.currentTimeMillis()
                // 使用 runOnUiThread 确保对话框在主线程显示
                runOnUiThread {
                    // The dialog is non-blocking, so polling continues behind it. "Keep waiting"
                    // resets the timer again.
                    AlertDialog.Builder(this@LauncherActivity)
                        .setTitle("下载超时")
                        .setMessage("下载时间过长，是否继续等待？")
                        .setPositiveButton("继续等待") { _, _ ->
                            downloadStartTime = System.currentTimeMillis() // 重置计时
                        }
                        .setNegativeButton("取消下载") { _, _ ->
                            downloadManager?.remove(downloadID)
                            // Cancel removes the download, hides the card, stops polling and
                            // leaves the update flow. This mirrors the cancel button in onCreate.
                            binding.downloadCardView.visibility = View.GONE
                            isDownloading = false
                            downloadProgressHandler.removeCallbacksAndMessages(null)
                            prepareGoToMain()
                        }
                        .show()
                }
            }
            
            // 只有在下载未完成的情况下才继续检查进度
            if (isDownloading) {
                // Reschedules only while the download is active. Every terminal branch above has
                // cleared the flag by this point.
                downloadProgressHandler.postDelayed(this, 500) // 每500ms更新一次进度
            }
        }
    }

    /**
     * Posts the first tick at once. Later ticks are scheduled by the runnable itself.
     */
    private fun startDownloadProgressMonitor() {
        downloadProgressHandler.post(downloadProgressRunnable)
    }

    /**
     * Finds the APK in up to four stages: the saved path from prefs, the DownloadManager columns
     * for the current ID, then a search of six directories over several candidate names. It then
     * checks package name and signatures and launches the installer. Failures lead to
     * fallbackToAlternativeInstall, except a failed package check or a check exception, which only
     * updates the status text and clears the file.
     */
    private fun installApk() {
        try {
            Log.d(TAG, "开始安装APK流程")
            
            // 1. 首先恢复保存的下载信息
            val prefs = getSharedPreferences("wanflow_download", Context.MODE_PRIVATE)
            // These prefs values were written by startDownload. They remain readable even when the
            // in-memory fields are empty, as they are when installApk runs in a new activity
            // instance.
            val savedFileName = prefs.getString("last_download_filename", null)
            val savedDownloadId = prefs.getLong("last_download_id", -1)
            val savedUrl = prefs.getString("last_download_url", null)
            val savedPath = prefs.getString("last_download_path", null)
            
            Log.d(TAG, "已保存的下载信息: fileName=$savedFileName, downloadID=$savedDownloadId, url=$savedUrl, path=$savedPath")
            
            // 2. 尝试从保存的路径获取文件
            if (savedPath != null) {
                // The saved path is accepted only when the file exists and has a non-zero length.
                // A zero-byte file would be an unfinished download.
                val savedFile = File(savedPath)
                if (savedFile.exists() && savedFile.length() > 0) {
                    Log.d(TAG, "使用保存的路径找到文件: ${savedFile.absolutePath}, 大小: ${savedFile.length()} 字节")
                    downloadedApkFile = savedFile
                }
            }
            
            // 3. 如果上面的方法失败，查找文件 - 使用多种文件名猜测
            if (downloadedApkFile == null || !downloadedApkFile!!.exists() || downloadedApkFile!!.length() == 0L) {
                // 构建可能的文件名列表
                val possibleFileNames = mutableListOf<String>()
                
                // 添加上次保存的文件名
                if (savedFileName != null) {
                    // Candidate order sets the search priority: the saved name first, then the
                    // name from the current link, then two version-based names and the generic
                    // default.
                    possibleFileNames.add(savedFileName)
                }
                
                // 添加从URL提取的文件名
                possibleFileNames.add(extractFileNameFromUrl(GlobalVariables.app_link))
                
                // 添加一些常见的可能文件名
                possibleFileNames.add("wanflow_android_${GlobalVariables.newVersion}.apk")
                // Version-based names come from newVersion and match the extra names that
                // startDownload deletes beforehand.
                possibleFileNames.add("wanflow_update_${GlobalVariables.newVersion}.apk")
                possibleFileNames.add("wanflow.apk")
                
                // possibleFileNames is used only by the directory search further down. The
                // DownloadManager lookup between here and there relies on downloadID alone.
                Log.d(TAG, "尝试查找的可能文件名: $possibleFileNames")
                Log.d(TAG, "尝试使用下载ID: $downloadID 获取文件")
                
                // 尝试从DownloadManager获取下载信息
                val query = DownloadManager.Query().setFilterById(downloadID)
                // The query is filtered by the in-memory downloadID. An empty result goes to the
                // else branch, and the directory search still runs afterwards.
                val cursor = downloadManager?.query(query)
                
                if (cursor != null && cursor.moveToFirst()) {
                    // 打印所有可用的列以便调试
                    val columnNames = cursor.columnNames
                    // Column names and values are logged for diagnosis only. Reading a non-text
                    // column as a string may throw, so each read is wrapped in its own try.
                    Log.d(TAG, "DownloadManager列: ${columnNames.joinToString()}")
                    
                    // 读取下载状态
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // The status is logged but does not gate anything. The file columns are read
                    // whatever the status is.
                    if (statusIndex >= 0) {
                        val status = cursor.getInt(statusIndex)
                        Log.d(TAG, "下载状态: $status")
                        
                        // 打印所有列的值
                        for (columnName in columnNames) {
                            val index = cursor.getColumnIndex(columnName)
                            if (index >= 0) {
                                try {
                                    val value = cursor.getString(index)
                                    Log.d(TAG, "列[$columnName]: $value")
                                } catch (e: Exception) {
                                    // 忽略无法获取字符串值的列
                                    Log.d(TAG, "读取列[$columnName]失败: ${e.message}")
                                }
                            }
                        }
                        
                        // 尝试使用LOCAL_URI列
                        val localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        // The local URI's path is taken as the file location. It replaces any
                        // previous value even when that file does not exist yet, and the existence
                        // checks below decide whether it is usable.
                        if (localUriIndex >= 0) {
                            val localUri = cursor.getString(localUriIndex)
                            Log.d(TAG, "本地URI: $localUri")
                            if (localUri != null) {
                                val path = localUri.toUri().path
                                Log.d(TAG, "文件路径: $path")
                                if (path != null) {
                                    // 尝试去除file://前缀
                                    val cleanPath = path.replace("file://", "")
                                    downloadedApkFile = File(cleanPath)
                                    Log.d(TAG, "设置下载文件路径: ${downloadedApkFile!!.absolutePath}")
                                }
                            }
                        }
                        
                        // 如果还是找不到文件，尝试使用其他相关的列
                        if (downloadedApkFile == null || !downloadedApkFile!!.exists()) {
                            // Tried only if the URI path did not give an existing file.
                            val localFileIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            if (localFileIndex >= 0) {
                                val localFilename = cursor.getString(localFileIndex)
                                if (localFilename != null) {
                                    downloadedApkFile = File(localFilename)
                                    Log.d(TAG, "使用COLUMN_LOCAL_FILENAME: ${downloadedApkFile!!.absolutePath}")
                                }
                            }
                        }
                    }
                    
                    // The cursor is closed here on the normal path and in the else branch when no
                    // row was returned.
                    cursor.close()
                } else {
                    cursor?.close()
                    Log.e(TAG, "未能从DownloadManager获取下载信息")
                }
                
                // 如果前面的方法都失败，尝试在多个目录中查找文件
                if (downloadedApkFile == null || !downloadedApkFile!!.exists() || downloadedApkFile!!.length() == 0L) {
                    Log.d(TAG, "无法从DownloadManager获取文件，尝试在多个目录中查找")
                    
                    // Six directories are searched in this order: public Downloads, app-specific
                    // external Downloads, the internal downloads directory, the cache, the
                    // external cache and the files directory. The external ones can be null when
                    // storage is unavailable, and the loops skip those.
                    val searchDirs = listOf(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        getDir("downloads", Context.MODE_PRIVATE),
                        cacheDir,
                        externalCacheDir,
                        filesDir
                    )
                    
                    // 记录搜索的目录
                    for (dir in searchDirs) {
                        if (dir != null) {
                            Log.d(TAG, "搜索目录: ${dir.absolutePath}, 存在: ${dir.exists()}")
                        }
                    }
                    
                    // Names form the outer loop and directories the inner one, so a
                    // higher-priority name in any directory wins over a lower one. distinct
                    // removes repeats, such as when the saved name equals the name taken from the
                    // URL. The labeled break leaves both loops at the first non-empty match.
                    search@ for (fileName in possibleFileNames.distinct()) {
                        for (dir in searchDirs) {
                            if (dir != null && dir.exists()) {
                                val file = File(dir, fileName)
                                Log.d(TAG, "检查文件: ${file.absolutePath}, 存在: ${file.exists()}, 大小: ${if(file.exists()) file.length() else 0} 字节")
                                // The zero-length check keeps a placeholder or unfinished file
                                // from being chosen.
                                if (file.exists() && file.length() > 0) {
                                    downloadedApkFile = file
                                    Log.d(TAG, "找到APK文件: ${file.absolutePath}, 大小: ${downloadedApkFile!!.length()} 字节")
                                    break@search
                                }
                            }
                        }
                    }
                }
            }
            
            // 4. 检查最终找到的文件
            if (downloadedApkFile == null || !downloadedApkFile!!.exists() || downloadedApkFile!!.length() == 0L) {
                // The same three conditions as before. If they still fail here, the fallback runs,
                // and with no file it ends by showing the "install manually" status text.
                Log.e(TAG, "APK文件不存在或无法访问: ${downloadedApkFile?.absolutePath}")
                binding.downloadStatusTextView.text = "安装包不存在，请重试"
                fallbackToAlternativeInstall()
                return
            }
            
            // 文件存在且有效，准备安装
            Log.d(TAG, "APK文件存在，准备安装，文件路径: ${downloadedApkFile!!.absolutePath}")
            Log.d(TAG, "文件大小: ${downloadedApkFile!!.length()} 字节, 可读: ${downloadedApkFile!!.canRead()}")
            
            // 验证APK文件有效性
            try {
                // getPackageArchiveInfo parses the APK without installing it. null means the file
                // is not a readable package. GET_SIGNATURES is deprecated, hence the suppression.
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageArchiveInfo(downloadedApkFile!!.absolutePath, PackageManager.GET_SIGNATURES)
                if (packageInfo != null) {
                    // Only an archive with this app's package name and the same signing
                    // certificates reaches the installer. On a mismatch the file reference is
                    // dropped and the method returns without trying any fallback.
                    if (!isSignedLikeInstalledApp(packageInfo)) {
                        Log.e(TAG, "APK包名或签名与当前应用不一致，包名: ${packageInfo.packageName}")
                        binding.downloadStatusTextView.text = "安装包签名校验失败，请重试"
                        // Clearing the field makes the next installApk call search again instead
                        // of reusing the rejected file.
                        downloadedApkFile = null
                        return
                    }
                    Log.d(TAG, "APK文件验证成功，包名: ${packageInfo.packageName}, 版本: ${packageInfo.versionName}")
                } else {
                    Log.e(TAG, "APK文件无效，无法获取包信息")
                    binding.downloadStatusTextView.text = "安装包无效，请重试"
                    fallbackToAlternativeInstall()
                    return
                }
            } catch (e: Exception) {
                // An exception while checking, such as a parse error or a failed lookup of the
                // installed package, is handled like a mismatch: no fallback, and the file is
                // cleared.
                Log.e(TAG, "验证APK文件失败: ${e.message}", e)
                binding.downloadStatusTextView.text = "安装包验证失败，请重试"
                downloadedApkFile = null
                return
            }
            
            // ACTION_VIEW with the APK MIME type, set below, opens the system installer. NEW_TASK
            // lets the installer run in its own task.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 使用FileProvider获取URI
                Log.d(TAG, "使用FileProvider, Android版本: ${Build.VERSION.SDK_INT}")
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws when it does not, or when the file lies outside the provider's configured
                // paths.
                val authority = "${applicationContext.packageName}.fileprovider"
                Log.d(TAG, "FileProvider authority: $authority")
                
                var fileUri: Uri? = null
                try {
                    // If this throws, the catch copies the APK into the cache directory and tries
                    // the provider again, on the chance that the cache directory is one of the
                    // provider's configured paths.
                    fileUri = FileProvider.getUriForFile(this, authority, downloadedApkFile!!)
                    Log.d(TAG, "FileProvider URI: $fileUri")
                    
                    // Gives the receiving installer temporary read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                    Log.d(TAG, "Intent设置完成: ${intent.data}, 类型: ${intent.type}")
                    
                    // 验证URI的读取权限
                    val hasPermission = checkUriPermission(fileUri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
                    // The permission check uses Binder's calling pid and uid. Outside an incoming
                    // IPC call these are this app's own process values, and the result is only
                    // logged.
                    Log.d(TAG, "FileProvider URI是否可读: $hasPermission")
                } catch (e: Exception) {
                    Log.e(TAG, "FileProvider获取URI异常: ${e.message}", e)
                    
                    // 尝试将文件复制到应用内部存储
                    try {
                        Log.d(TAG, "尝试将文件复制到应用内部存储...")
                        // update.apk in the cache directory is overwritten on each try, and
                        // downloadedApkFile is pointed at the copy.
                        val internalFile = File(cacheDir, "update.apk")
                        downloadedApkFile!!.copyTo(internalFile, true)
                        downloadedApkFile = internalFile
                        Log.d(TAG, "文件已复制到: ${internalFile.absolutePath}")
                        
                        // If this second provider call also fails, the copy-failure catch hands
                        // over to fallbackToAlternativeInstall.
                        val newUri = FileProvider.getUriForFile(this, authority, internalFile)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(newUri, "application/vnd.android.package-archive")
                        Log.d(TAG, "新的Intent设置完成: ${intent.data}")
                    } catch (copyEx: Exception) {
                        Log.e(TAG, "复制文件失败: ${copyEx.message}", copyEx)
                        // 如果复制也失败，尝试最后的备用方法
                        fallbackToAlternativeInstall()
                        return
                    }
                }
            } else {
                // 旧版本直接使用文件URI
                Log.d(TAG, "使用直接文件URI, Android版本: ${Build.VERSION.SDK_INT}")
                // Below API 24 a plain file URI can still be passed to the installer.
                val uri = Uri.fromFile(downloadedApkFile)
                Log.d(TAG, "文件URI: $uri")
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                Log.d(TAG, "Intent设置完成: ${intent.data}, 类型: ${intent.type}")
            }

            try {
                Log.d(TAG, "启动安装界面")
                // If no activity takes the intent, the retry below uses ACTION_INSTALL_PACKAGE
                // with the same URI and grant flag.
                startActivity(intent)
                Log.d(TAG, "安装界面启动成功")
            } catch (e: Exception) {
                Log.e(TAG, "启动安装界面失败: ${e.message}", e)
                
                // 尝试使用其他方式安装，例如使用ACTION_INSTALL_PACKAGE
                try {
                    Log.d(TAG, "尝试使用ACTION_INSTALL_PACKAGE...")
                    // The data URI is reused from the first intent, so it is the content URI on
                    // API 24 and above and the file URI below that.
                    val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    installIntent.setDataAndType(intent.data, "application/vnd.android.package-archive")
                    installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(installIntent)
                    Log.d(TAG, "ACTION_INSTALL_PACKAGE启动成功")
                } catch (e2: Exception) {
                    Log.e(TAG, "ACTION_INSTALL_PACKAGE也失败: ${e2.message}", e2)
                    // 使用其他备用方法
                    fallbackToAlternativeInstall()
                }
            }
        } catch (e: Exception) {
            // Any other exception in the method shows an error status and goes to the fallback
            // installer.
            Log.e(TAG, "安装APK失败: ${e.message}", e)
            binding.downloadStatusTextView.text = "安装失败，请手动安装"
            fallbackToAlternativeInstall()
        }
    }
    
    // 检查安装包与当前应用的包名及签名证书是否一致
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(archiveInfo: PackageInfo): Boolean {
        // The archive's package name must equal this app's package name before its signatures are
        // compared.
        if (archiveInfo.packageName != packageName) {
            return false
        }
        // Fetches the signatures of the installed copy of this app, to compare with those read
        // from the archive.
        val installedSignatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        val archiveSignatures = archiveInfo.signatures
        // Missing signatures on either side count as a mismatch, so an unsigned or unparsed
        // archive never passes.
        if (installedSignatures.isNullOrEmpty() || archiveSignatures.isNullOrEmpty()) {
            return false
        }
        // The sets are compared, so the order of certificates does not matter. For example,
        // installed {A} against archive {A} passes, but archive {A, B} or {B} fails.
        return installedSignatures.toSet() == archiveSignatures.toSet()
    }

    /**
     * Needs an existing file. It resolves an installer package, builds a URI for the file and
     * sends an ACTION_VIEW aimed at that package. Any failure along the way, or having no
     * installer package, ends in the manual-install dialog. Without a file it only updates the
     * status text.
     */
    private fun fallbackToAlternativeInstall() {
        // 尝试其他方法安装或给用户提供手动安装的选项
        Log.d(TAG, "执行备用安装方法")
        binding.downloadStatusTextView.text = "正在尝试备用安装方法..."
        
        if (downloadedApkFile != null && downloadedApkFile!!.exists()) {
            try {
                // 首先尝试使用系统安装器的包名
                val packageInstaller = findPackageInstaller()
                // With no installer package found, this block is skipped and the manual dialog is
                // shown directly.
                if (packageInstaller != null) {
                    Log.d(TAG, "使用系统包安装器: $packageInstaller")
                    
                    // 构建URI
                    val authority = "${applicationContext.packageName}.fileprovider"
                    // Same URI rules as installApk. If FileProvider refuses the file, a copy named
                    // update_fallback.apk in the cache directory is tried. An exception from that
                    // second attempt goes to the outer catch and the manual dialog.
                    val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            FileProvider.getUriForFile(this, authority, downloadedApkFile!!)
                        } catch (e: Exception) {
                            Log.e(TAG, "获取FileProvider URI失败: ${e.message}")
                            
                            // 如果FileProvider失败，尝试将文件复制到缓存目录
                            val secondaryFile = File(cacheDir, "update_fallback.apk")
                            downloadedApkFile!!.copyTo(secondaryFile, true)
                            FileProvider.getUriForFile(this, authority, secondaryFile)
                        }
                    } else {
                        Uri.fromFile(downloadedApkFile)
                    }
                    
                    // 创建安装意图
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // setPackage sends the intent to the resolved installer only, rather than
                    // offering a chooser.
                    intent.setPackage(packageInstaller)
                    
                    try {
                        startActivity(intent)
                        Log.d(TAG, "通过系统安装器启动安装成功")
                        return
                    } catch (e: Exception) {
                        Log.e(TAG, "通过系统安装器安装失败: ${e.message}")
                    }
                }
                
                // 如果上面的方法都失败，显示手动安装对话框
                showManualInstallDialog()
                
            } catch (e: Exception) {
                Log.e(TAG, "备用安装方法失败: ${e.message}", e)
                // 如果所有方法都失败，提示用户手动安装
                showManualInstallDialog()
            }
        } else {
            Log.e(TAG, "备用安装失败：找不到APK文件")
            binding.downloadStatusTextView.text = "安装失败，请手动到下载目录查找安装包"
        }
    }
    
    /**
     * Returns the first of three fixed installer package names that getPackageInfo resolves. null
     * means none could be found.
     */
    private fun findPackageInstaller(): String? {
        val candidates = arrayOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.packagemanager"
        )
        
        val pm = packageManager
        for (packageName in candidates) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that cannot be found.
                // The catch moves on to the next candidate.
                pm.getPackageInfo(packageName, 0)
                return packageName
            } catch (e: Exception) {
                // 继续尝试下一个
                continue
            }
        }
        
        return null
    }
    
    /**
     * Wrapped in runOnUiThread, so it can be called from any thread. It shows the file path, or a
     * generic location when no file is known. "Open folder" sends ACTION_VIEW for the parent
     * directory with a folder MIME type. It does nothing when the parent is unknown or missing,
     * and shows a toast when no app opens it.
     */
    private fun showManualInstallDialog() {
        Log.d(TAG, "显示手动安装对话框")
        
        // 在UI线程显示对话框
        runOnUiThread {
            binding.downloadStatusTextView.text = "请手动安装更新包"
            
            val filePath = downloadedApkFile?.absolutePath ?: "下载目录"
            val message = "自动安装失败，请前往文件管理器，手动安装更新包。\n\n文件位置：$filePath"
            
            AlertDialog.Builder(this)
                .setTitle("安装失败")
                .setMessage(message)
                .setPositiveButton("打开文件夹") { _, _ ->
                    // 尝试打开文件夹
                    try {
                        val parentDir = downloadedApkFile?.parentFile
                        if (parentDir != null && parentDir.exists()) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // The folder is passed as its absolute path turned into a URI, with
                            // the "resource/folder" MIME type.
                            intent.setDataAndType(parentDir.absolutePath.toUri(), "resource/folder")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "打开文件夹失败: ${e.message}")
                        Toast.makeText(this, "无法打开文件夹，请手动查找: $filePath", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }
    
    /**
     * A stored token is validated through getUserInfo, which may lead to the main screen. Without
     * one, the login screen opens after a one-second pause.
     */
    private fun prepareGoToMain() {
        if (GlobalVariables.wf_token.isNotEmpty()) {
            getUserInfo()
        } else {
            // 如果没有token，直接跳转到登录界面
            Log.d("WanFlow", "token为空，直接跳转到登录界面")
            Handler(Looper.getMainLooper()).postDelayed({
                navigateToLoginScreen()
            }, 1000)
        }
    }

    /**
     * Resets only the in-memory globals and the login flag. KeychainManager entries stay as they
     * are until saveUserInfo writes new values after a later successful fetch.
     */
    private fun clearUserData() {
        // 清除全局变量
        GlobalApplication.isLoggedIn = false
        GlobalVariables.wf_uid = ""
        GlobalVariables.wf_nickname = ""
        GlobalVariables.wf_email = ""
        GlobalVariables.wf_company = ""
        GlobalVariables.wf_phone = ""
        GlobalVariables.wf_session_expire = ""
        GlobalVariables.wf_token = ""
        GlobalVariables.wf_selectServerID = ""
        GlobalVariables.wf_selectRulePackageID = ""
    }

    /**
     * Not cancelable, and its only button opens the login screen. Every user-info failure
     * therefore ends at login.
     */
    private fun showTokenInvalidDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("登录提示")
            .setMessage(message)
            .setPositiveButton("确定") { _, _ ->
                navigateToLoginScreen()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * finish removes the launcher from the back stack, so back from login does not return here.
     */
    private fun navigateToLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    /**
     * doNavigateToMainScreen is the callback handed to FaceVerifyFlow for the launcher entry.
     * FaceVerifyFlow also receives activity results first in onActivityResult.
     */
    private fun navigateToMainScreen() {
        FaceVerifyFlow.checkOnLoginOrLauncher(this, FaceVerifyFlow.Entry.LAUNCHER) {
            doNavigateToMainScreen()
        }
    }
    
    /**
     * finish removes the launcher from the back stack before the main screen takes over.
     */
    private fun doNavigateToMainScreen() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Compares dot-separated numeric fields from left to right. Non-numeric fields count as 0, and
     * when all common fields are equal, the longer version wins. For example, 1.2.10 against 1.2.9
     * is newer because 10 > 9. 1.2 against 1.2.0 is not newer. 1.2.0 against 1.2 is newer. 1.a
     * against 1.0 is not newer, since a counts as 0.
     */
    private fun isNewVersionAvailable(serverVersion: String, localVersion: String): Boolean {
        // 比较版本号，例如 "1.0.0" 和 "1.0.1"
        if (serverVersion == localVersion) {
            return false
        }
        
        // Only the first min(sizes) fields are compared numerically. The size comparison at the
        // end decides ties.
        val serverParts = serverVersion.split(".")
        val localParts = localVersion.split(".")
        
        // 比较每个部分
        for (i in 0 until minOf(serverParts.size, localParts.size)) {
            // toIntOrNull maps text such as beta or an empty field to 0 rather than throwing.
            val serverPart = serverParts[i].toIntOrNull() ?: 0
            val localPart = localParts[i].toIntOrNull() ?: 0
            
            if (serverPart > localPart) {
                return true
            } else if (serverPart < localPart) {
                return false
            }
        }
        
        // 如果前面的部分都相同，比较版本号长度
        return serverParts.size > localParts.size
    }

    /**
     * Sends wf_token, as stored, in the Authorization header to fetch the profile. Success copies
     * the profile into globals, saves it, marks the user logged in and continues to
     * updateAddDevice. Network failure, a non-2xx status, an empty body, a missing user object or
     * a parse error each clear user data and end at the login dialog.
     */
    private fun getUserInfo() {
        // Enter-transition overlap is turned off while the request is pending and turned back on
        // when any callback arrives.
        window.setAllowEnterTransitionOverlap(false)
        
        val apiUrl = GlobalVariables.wf_api_offical + "user/userinfo"
        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    window.setAllowEnterTransitionOverlap(true)
                    showTokenInvalidDialog("网络请求失败，请重新登录")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A failed body read is routed to onFailure, which shows the "network request
                // failed" login dialog.
                val responseData = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    window.setAllowEnterTransitionOverlap(true)
                    
                    // An empty body and any HTTP error status are both treated as an invalid
                    // token: user data is cleared, a warning is logged, and the login dialog
                    // appears.
                    if (responseData.isNullOrEmpty() || !response.isSuccessful) {
                        Log.d("WanFlow", "getUserInfo error: ${response.code}")
                        clearUserData()
                        LogUtils.writeLog("用户${GlobalVariables.wf_uid}信息获取不正确", LogUtils.LogType.WARNING)
                        showTokenInvalidDialog("Token已失效，请重新登录")
                        return@runOnUiThread
                    }

                    try {
                        Log.d("WanFlow", "getUserInfo 响应内容: $responseData")
                        val jsonObject = JSONObject(responseData)
                        // The user object is required. organizations and roles are optional
                        // top-level arrays.
                        val userObj = jsonObject.optJSONObject("user")
                        val orgsArr = jsonObject.optJSONArray("organizations")
                        
                        // Missing fields in the user object become "" or 0 through the opt
                        // readers. For example, a missing app_count sets wf_user_max_count to 0,
                        // which makes updateAddDevice skip registration.
                        if (userObj != null) {
                            // 设置用户基本信息
                            GlobalVariables.wf_uid = userObj.optString("id")
                            GlobalVariables.wf_nickname = userObj.optString("name")
                            GlobalVariables.wf_email = userObj.optString("email")
                            GlobalVariables.wf_phone = userObj.optString("phone")
                            GlobalVariables.wf_user_max_count = userObj.optInt("app_count")
                            
                            // 保存saas_rule_only值
                            GlobalVariables.wf_saas_rule_only = userObj.optInt("saas_rule_only")

                            // 解析限速字段
                            GlobalVariables.wf_upload_limit = userObj.optInt("upload_limit", 0)
                            GlobalVariables.wf_download_limit = userObj.optInt("download_limit", 0)
                            Log.d("WanFlow", "限速 upload=${GlobalVariables.wf_upload_limit}Mbps download=${GlobalVariables.wf_download_limit}Mbps")

                            // 处理机构信息
                            if (orgsArr != null && orgsArr.length() > 0) {
                                // Only the first organization's name is kept as the company.
                                val org = orgsArr.getJSONObject(0)
                                GlobalVariables.wf_company = org.optString("name")
                            }
                            
                            // 处理角色信息
                            val roles = jsonObject.optJSONArray("roles")
                            // Any "admin" entry makes the role "admin", and otherwise it is
                            // "user". Without a roles array, wf_roles keeps its earlier value.
                            if (roles != null) {
                                var isAdmin = false
                                for (i in 0 until roles.length()) {
                                    if (roles.getString(i) == "admin") {
                                        isAdmin = true
                                        break
                                    }
                                }
                                GlobalVariables.wf_roles = if (isAdmin) "admin" else "user"
                            }

                            Log.d("WanFlow", "wf_roles: ${GlobalVariables.wf_roles}")

                            // 解析 face_verified 字段
                            GlobalVariables.wf_face_verified = jsonObject.optBoolean("face_verified", false)
                            // face_verified is read from the top level of the response, not from
                            // the user object, and defaults to false.
                            Log.d("WanFlow", "getUserInfo face_verified = ${GlobalVariables.wf_face_verified}")

                            // 保存用户信息到KeychainManager
                            saveUserInfo()
                            
                            // 设置登录状态
                            GlobalApplication.isLoggedIn = true
                            
                            // 记录用户信息获取成功的日志
                            LogUtils.writeLog("用户${GlobalVariables.wf_uid}信息获取成功", LogUtils.LogType.INFO)
                            
                            // 更新设备信息
                            updateAddDevice()
                        } else {
                            clearUserData()
                            showTokenInvalidDialog("账户信息获取失败，请重新登录")
                        }
                    } catch (e: Exception) {
                        Log.e("WanFlow", "解析用户信息失败", e)
                        clearUserData()
                        showTokenInvalidDialog("账户信息解析错误，请重新登录")
                    }
                }
            }
        })
    }

    /**
     * Persists the profile and token fields to KeychainManager so the next launch's onCreate can
     * reload them. saas_rule_only goes to wanflow_prefs as an Int, matching the getInt in
     * onCreate.
     */
    private fun saveUserInfo() {
        // 保存用户信息到KeychainManager
        KeychainManager.setString(this, "wf_uid", GlobalVariables.wf_uid)
        KeychainManager.setString(this, "wf_nickname", GlobalVariables.wf_nickname)
        KeychainManager.setString(this, "wf_email", GlobalVariables.wf_email)
        KeychainManager.setString(this, "wf_company", GlobalVariables.wf_company)
        KeychainManager.setString(this, "wf_phone", GlobalVariables.wf_phone)
        KeychainManager.setString(this, "wf_token_type", GlobalVariables.wf_token_type)
        KeychainManager.setString(this, "wf_token", GlobalVariables.wf_token)
        KeychainManager.setString(this, "wf_session_expire", GlobalVariables.wf_session_expire)
        
        // 保存saas_rule_only值到SharedPreferences（使用Int类型）
        val sharedPref = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // apply writes asynchronously, so a later read in this process sees the new value straight
        // away, while the disk write finishes in the background.
        with(sharedPref.edit()) {
            putInt("wf_saas_rule_only", GlobalVariables.wf_saas_rule_only)
            apply()
        }
        Log.d(TAG, "保存saas_rule_only值到SharedPreferences: ${GlobalVariables.wf_saas_rule_only}")
    }

    private fun updateAddDevice() {
        // Overlap is turned off again for this second request. Only the error dialog's cancel
        // turns it back on.
        window.setAllowEnterTransitionOverlap(false)
        
        // A user count of 0, including a missing app_count, skips registration and goes to the
        // main screen after 300 ms.
        if (GlobalVariables.wf_user_max_count == 0) {
            // 记录用户跳过设备信息更新的日志
            LogUtils.writeLog("用户跳过设备信息更新", LogUtils.LogType.INFO)
            // 延迟300ms后跳转到主界面
            Handler(Looper.getMainLooper()).postDelayed({
                navigateToMainScreen()
            }, 300)
            return
        }

        // 构建请求参数
        val formBody = FormBody.Builder()
            .add("uuid", GlobalVariables.wf_uuid)
            .add("token", GlobalVariables.wf_session)
            .add("user_id", GlobalVariables.wf_uid)
            .add("os", GlobalVariables.wf_os)
            .add("name", GlobalVariables.wf_devicename)
            .build()

        // Form fields sent: the persistent uuid, the per-launch session ID sent as the token
        // field, the user ID, the OS string and the device name. The Authorization header carries
        // the login token.
        val apiUrl = GlobalVariables.wf_api_offical + "app/devices/update"
        val request = Request.Builder()
            .url(apiUrl)
            .addHeader("Authorization", GlobalVariables.wf_token)
            .post(formBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // 区分不同类型的异常并显示重试/取消对话框
                    val errorMsg = when {
                        // Exceptions are classified first by type, then by message text. A
                        // connection failure and a timeout each get a fixed message, and anything
                        // else shows the raw exception message.
                        e is UnknownHostException -> "无法连接到服务器，请检查网络连接"
                        e.message?.contains("Failed to connect") == true -> "无法连接到服务器，请检查网络连接"
                        e is SocketTimeoutException -> "服务器响应超时，请稍后重试"
                        e.message?.contains("timeout") == true -> "服务器响应超时，请稍后重试"
                        else -> "网络连接失败: ${e.message}"
                    }
                    
                    Log.e("WanFlow", "$errorMsg", e)
                    LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                    showUpdateDeviceErrorDialog(errorMsg)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    // A non-2xx status maps 401, 403, 404 and 500 to specific messages, and any
                    // other code to a generic message with the number. Every case opens the
                    // retry/cancel dialog.
                    if (!response.isSuccessful) {
                        val errorMsg = when (response.code) {
                            401 -> "认证失败，请重新登录"
                            403 -> "您没有权限执行此操作"
                            404 -> "请求的资源不存在"
                            500 -> "服务器内部错误，请稍后重试"
                            else -> "服务器返回错误: ${response.code}"
                        }
                        Log.e("WanFlow", errorMsg)
                        LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                        showUpdateDeviceErrorDialog(errorMsg)
                        return@runOnUiThread
                    }

                    responseData?.let { data ->
                        try {
                            // 解析JSON响应
                            val jsonObject = JSONObject(data)
                            
                            // 检查业务状态码
                            if (jsonObject.has("code") && jsonObject.getInt("code") != 0) {
                                // A code field other than 0 is a business error. A body without a
                                // code counts as success. For example, code 3 with message x fails
                                // with that code and message, while an object with no code passes.
                                val errorCode = jsonObject.getInt("code")
                                val errorMessage = jsonObject.optString("message", "未知错误")
                                val errorMsg = "更新设备信息失败: 错误码 $errorCode, $errorMessage"
                                
                                Log.e("WanFlow", errorMsg)
                                LogUtils.writeLog(errorMsg, LogUtils.LogType.ERROR)
                                showUpdateDeviceErrorDialog(errorMsg)
                                return@runOnUiThread
                            }
                            
                            // 更新成功
                            LogUtils.writeLog("用户设备信息更新成功", LogUtils.LogType.INFO)
                            
                            // 延迟300ms后跳转到主界面
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The 300 ms delay matches the skip path above before the face
                                // check and the main screen.
                                navigateToMainScreen()
                            }, 300)
                        } catch (e: Exception) {
                            Log.e("WanFlow", "更新设备信息解析错误", e)
                            showUpdateDeviceErrorDialog("更新设备信息解析错误: ${e.message}")
                        }
                    } ?: run {
                        // A missing body is treated as an error, even after a 2xx status.
                        val errorMsg = "服务器返回数据为空"
                        showUpdateDeviceErrorDialog(errorMsg)
                    }
                }
            }
        })
    }
    
    /**
     * 显示更新设备信息失败的重试对话框
     */
    private fun showUpdateDeviceErrorDialog(errorMessage: String = "更新设备信息失败，请重试") {
        // Retry runs the whole registration again. Cancel logs the failure and goes on to the main
        // screen, so a failed registration never keeps the user from the main screen.
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(errorMessage)
            .setPositiveButton("重试") { _, _ ->
                updateAddDevice()
            }
            .setNegativeButton("取消") { _, _ ->
                window.setAllowEnterTransitionOverlap(true)
                LogUtils.writeLog("用户设备信息更新失败", LogUtils.LogType.ERROR)
                navigateToMainScreen()
            }
            .show()
    }

    /**
     * Returns the display name, the model and "Android" plus the release string. On API 31 and
     * below the name comes from the bluetooth_name secure setting when it is set. Otherwise the
     * name is manufacturer and model, for example Acme X1. Any exception gives the fixed unknown
     * values.
     */
    private fun getDeviceInfo(): DeviceInfo {
        return try {
            val model = android.os.Build.MODEL
            val manufacturer = android.os.Build.MANUFACTURER
            val systemVersion = "Android ${android.os.Build.VERSION.RELEASE}"
            
            // 在Android 12及以下版本使用蓝牙名称作为设备名
            val deviceName = if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S) {
                // 尝试获取蓝牙名称
                val bluetoothName = android.provider.Settings.Secure.getString(
                    contentResolver,
                    "bluetooth_name"
                )
                // The Elvis operator keeps a null setting from producing a null name.
                bluetoothName ?: "$manufacturer $model"
            } else {
                "$manufacturer $model"
            }
            
            DeviceInfo(deviceName, model, systemVersion)
        } catch (e: Exception) {
            Log.e(TAG, "获取设备信息失败: ${e.message}", e)
            DeviceInfo("UnKnow", "Android UnKnow", "UnKnow")
        }
    }

    /**
     * Holds the three strings that getDeviceInfo returns. onCreate reads name and systemVersion
     * from it.
     */
    data class DeviceInfo(val name: String, val model: String, val systemVersion: String)
    
    /**
     * 检查并请求存储权限
     * 仅适用于Android 9及以下版本（API Level 28及以下）
     */
    private fun checkStoragePermissions() {
        // Android 10+ (API 29+)不需要动态请求WRITE_EXTERNAL_STORAGE权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {  // 28
            // 检查权限
            val writePermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // Both read and write are checked. A missing grant for either one leads to the prompt.
            val readPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
            
            // 如果没有权限，请求权限
            if (writePermission != PackageManager.PERMISSION_GRANTED || 
                readPermission != PackageManager.PERMISSION_GRANTED) {
                
                // 检查是否需要显示权限说明对话框
                val sharedPref = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                // The explanation is shown until the user accepts it once. Cancelling leaves the
                // flag unset, so the explanation appears again on the next launch. After an
                // accept, later launches request the permissions directly.
                val hasShownDialog = sharedPref.getBoolean("has_shown_storage_permission_dialog", false)
                
                if (!hasShownDialog) {
                    // 显示权限说明对话框
                    showStoragePermissionExplanationDialog()
                } else {
                    // 直接请求权限
                    requestStoragePermissions()
                }
            } else {
                Log.d(TAG, "已有存储权限")
            }
        }
    }
    
    /**
     * 显示存储权限说明对话框
     */
    private fun showStoragePermissionExplanationDialog() {
        // Not cancelable, so the user must either accept, which saves the flag and requests the
        // permissions, or cancel, which only shows a toast.
        AlertDialog.Builder(this)
            .setTitle("存储权限说明")
            .setMessage("应用需要存储权限用于以下功能：\n\n" +
                    "• 保存应用更新安装包\n" +
                    "• 缓存应用运行所需的配置文件\n" +
                    "• 不会访问您的个人文件\n" +
                    "• 不会收集用户隐私数据\n\n" +
                    "点击\"同意并继续\"后，系统会请求您授予存储权限。")
            .setPositiveButton("同意并继续") { _, _ ->
                // 标记已显示过对话框
                val sharedPref = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                with(sharedPref.edit()) {
                    putBoolean("has_shown_storage_permission_dialog", true)
                    apply()
                }
                
                // 请求权限
                requestStoragePermissions()
            }
            .setNegativeButton("取消") { _, _ ->
                Log.d(TAG, "用户取消存储权限请求")
                Toast.makeText(this, "未授予存储权限，部分功能可能无法使用", Toast.LENGTH_SHORT).show()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermissions() {
        // Requests both permissions under code 100. Its result is not acted on beyond the super
        // call.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            PERMISSION_REQUEST_CODE
        )
        Log.d(TAG, "请求存储权限")
    }
    
    /**
     * 手动检查下载状态（用于调试和解决问题）
     */
    private fun checkDownloadStatus() {
        // Called 30 s after the download starts and again every 10 s while it is still running.
        // Success installs at once. Running at 99% or more with a non-empty saved file installs
        // after one second. Paused or pending only log and schedule no further check. Failure
        // resets the card. An unreadable status tries the saved path directly.
        if (downloadID == 0L) {
            Log.d(TAG, "下载ID无效，无法检查下载状态")
            return
        }
        
        Log.d(TAG, "手动检查下载ID: $downloadID 的状态")
        val query = DownloadManager.Query().setFilterById(downloadID)
        val cursor = downloadManager?.query(query)
        
        // The cursor is closed after the status handling, and also on the early return from the
        // 99% branch.
        if (cursor != null && cursor.moveToFirst()) {
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex >= 0) {
                val status = cursor.getInt(statusIndex)
                Log.d(TAG, "手动检查 - 下载状态: $status")
                
                when (status) {
                    // Status text and flag are updated before installApk, so the poller's next
                    // tick returns without posting another one.
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Log.d(TAG, "手动检查 - 下载已完成但广播可能未触发")
                        binding.downloadStatusTextView.text = "下载完成，准备安装..."
                        isDownloading = false
                        installApk()
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        Log.d(TAG, "手动检查 - 下载进行中")
                        val progressBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        
                        if (progressBytesIndex >= 0 && totalBytesIndex >= 0) {
                            val bytesDownloaded = cursor.getLong(progressBytesIndex)
                            val totalBytes = cursor.getLong(totalBytesIndex)
                            Log.d(TAG, "手动检查 - 已下载: $bytesDownloaded / $totalBytes 字节")
                            
                            // 如果进度已达到99%以上，可能已经完成但未触发状态改变
                            if (totalBytes > 0 && (bytesDownloaded * 100 / totalBytes).toInt() >= 99) {
                                // 99% is enough here. For example, 9 900 000 of 10 000 000 bytes
                                // gives 99 and completes early, while 9 899 999 rounds down to 98
                                // and waits.
                                Log.d(TAG, "手动检查 - 进度已达99%以上，尝试提前完成")
                                binding.downloadStatusTextView.text = "下载完成，准备安装..."
                                binding.downloadProgressBar.progress = 100
                                binding.downloadPercentTextView.text = "100%"
                                isDownloading = false
                                
                                // 尝试安装APK
                                val prefs = getSharedPreferences("wanflow_download", Context.MODE_PRIVATE)
                                // The early install needs the saved file to exist and be
                                // non-empty. Otherwise control falls through to the 10-second
                                // recheck.
                                val savedPath = prefs.getString("last_download_path", null)
                                if (savedPath != null) {
                                    val file = File(savedPath)
                                    if (file.exists() && file.length() > 0) {
                                        Log.d(TAG, "手动检查 - 找到APK文件: ${file.absolutePath}, 大小: ${file.length()}")
                                        downloadedApkFile = file
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            installApk()
                                        }, 1000)
                                        cursor.close()
                                        return
                                    }
                                }
                            }
                        }
                        
                        // 10秒后再次检查
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The chain of rechecks stops once any path clears isDownloading.
                            if (isDownloading) {
                                Log.d(TAG, "再次手动检查下载状态")
                                checkDownloadStatus()
                            }
                        }, 10000)
                    }
                    // A pause is only logged. No recheck is scheduled, and the poller still
                    // watches.
                    DownloadManager.STATUS_PAUSED -> {
                        val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else -1
                        Log.d(TAG, "手动检查 - 下载暂停，原因: $reason")
                    }
                    DownloadManager.STATUS_PENDING -> {
                        Log.d(TAG, "手动检查 - 下载等待中")
                    }
                    // Same reset as the poller's failure branch, with the reason code shown in the
                    // status text.
                    DownloadManager.STATUS_FAILED -> {
                        val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        val reason = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else -1
                        Log.e(TAG, "手动检查 - 下载失败，原因: $reason")
                        binding.downloadStatusTextView.text = "下载失败，错误码: $reason"
                        binding.downloadProgressBar.progress = 0
                        binding.downloadPercentTextView.text = "0%"
                        isDownloading = false
                    }
                }
            }
            cursor.close()
        } else {
            // No row for this ID. If the saved file exists and is non-empty, it is installed
            // immediately. Otherwise the card asks the user to cancel and retry.
            cursor?.close()
            Log.e(TAG, "手动检查 - 无法查询下载状态")
            
            // 尝试从SharedPreferences获取文件路径并安装
            val prefs = getSharedPreferences("wanflow_download", Context.MODE_PRIVATE)
            val savedPath = prefs.getString("last_download_path", null)
            
            // The same saved-path rule as installApk: the file must exist with a length above
            // zero.
            if (savedPath != null) {
                val file = File(savedPath)
                if (file.exists() && file.length() > 0) {
                    Log.d(TAG, "查询状态失败但找到APK文件: ${file.absolutePath}, 尝试安装")
                    downloadedApkFile = file
                    binding.downloadStatusTextView.text = "下载完成，准备安装..."
                    binding.downloadProgressBar.progress = 100
                    binding.downloadPercentTextView.text = "100%"
                    isDownloading = false
                    installApk()
                    return
                }
            }
            
            // 保持UI状态
            binding.downloadStatusTextView.text = "下载状态未知，请取消重试"
        }
    }
}
