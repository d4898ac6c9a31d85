/*
 * Runs the sign-in screen: the login button first requires the terms checkbox, a non-blank
 * username and a password of at least four characters, then starts a chain of three requests on
 * one OkHttpClient. Login stores the token in GlobalVariables, getUserInfo sends that token as its
 * Authorization header and fills in the profile, and updateAddDevice posts the device token saved
 * by login, unless the user's app_count is 0. Each step starts the next one only from its success
 * branch, and a skipped or cancelled device update still leads on to navigateToMainActivity. Every
 * OkHttp callback does its view and dialog work inside runOnUiThread. Results are handed to
 * KeychainManager and to the wanflow_prefs SharedPreferences.
 */
package com.brametra.wanflow

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.brametra.wanflow.databinding.ActivityLoginBinding
import com.brametra.wanflow.utils.FaceVerifyFlow
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * One client is shared by the login, user-info and device-update requests, so all three use
     * the same connection pool and settings.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // binding is assigned here, before any listener that reads it is registered, because
        // touching the lateinit field earlier would throw.
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 设置服务条款和隐私政策复选框监听
        binding.cbAgreeTerms.setOnCheckedChangeListener { _, isChecked ->
            binding.btnLogin.isEnabled = isChecked
        }
        
        // 设置协议文本（可实现链接点击）
        setupTermsText()
        
        // The checks run in a fixed order: terms, then username, then password, and the first one
        // that fails returns early. A field's error text is cleared only once that field has
        // passed, so an old password error stays until the username is valid again.
        binding.btnLogin.setOnClickListener {
            val username = binding.etUsername.text.toString().trim()
            // Both values are trimmed first, so a password typed as "  ab  " counts as 2
            // characters and is rejected.
            val password = binding.etPassword.text.toString().trim()
            
            // 检查服务条款和隐私政策是否同意
            if (!binding.cbAgreeTerms.isChecked) {
                Toast.makeText(this, getString(R.string.please_agree_terms), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (username.isNullOrEmpty()) {
                binding.tilUsername.error = getString(R.string.username_empty)
                binding.etUsername.requestFocus()
                return@setOnClickListener
            }
            binding.tilUsername.error = null
            // The trimmed password must have at least 4 characters: "abc" is rejected and "abcd"
            // passes.
            if (password.isNullOrEmpty() || password.length < 4) {
                binding.tilPassword.error = getString(R.string.password_empty)
                binding.etPassword.requestFocus()
                return@setOnClickListener
            }
            binding.tilPassword.error = null
            // Reaching this point means every check above passed and both inline errors are
            // cleared.
            doLoginOfficial(username, password)
        }
        // The listener returns false so the touch is not consumed. A tap on an empty area of the
        // root hides the keyboard and removes focus from both fields.
        binding.root.setOnTouchListener { _, event ->
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            hideKeyboard()
            clearFocus()
        }
        // Returning true here would swallow the root's touch events.
        false
        }

        // 如果已经登录，直接跳转到首页
        if (GlobalApplication.isLoggedIn) {
            // The listeners are already in place when this runs, and an existing session still
            // goes through the face-verification gate in navigateToMainActivity rather than
            // straight to MainActivity.
            navigateToMainActivity()
        }
    }
    
    // 官方Web登录
    private fun doLoginOfficial(username: String, password: String) {
        showLoading(true)
        // The button stays disabled until a callback calls enableUI, so a second tap cannot start
        // a parallel login.
        binding.btnLogin.isEnabled = false
        
        // 准备表单数据
        val formBodyBuilder = FormBody.Builder()

        if (isValidEmail(username)) {
            formBodyBuilder.add("email", username)
        } else {
            formBodyBuilder.add("phone", username)
        }

        // The device identity fields go with the credentials. The same uuid, os, name and
        // app_version are sent again later in updateAddDevice.
        formBodyBuilder.add("password", password)
                .add("uuid", GlobalVariables.wf_uuid)
                .add("os", GlobalVariables.wf_os)
                .add("name", GlobalVariables.wf_devicename)
                .add("app_version", GlobalVariables.curVersion)
        
        val formBody = formBodyBuilder.build()
        
        // 使用官方网站的登录接口
        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "user/login")
            .post(formBody)
            .build()
        LogUtils.writeLog("正在登录...",LogUtils.LogType.INFO)
        // enqueue returns at once, and OkHttp calls the callback on one of its own threads. That
        // is why every branch moves to the UI thread before it touches views or shows dialogs.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    showNetworkErrorDialog("登录失败，请检查网络连接")
                    LogUtils.writeLog("登录失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread, because string() does I/O. A read
                // failure is sent down the same onFailure path as a connection failure. The HTTP
                // status is not checked, so a JSON body from an error status is still parsed
                // below.
                val jsonString = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    if (jsonString != null) {
                        try {
                            val jsonResp = JSONObject(jsonString)
                            
                            // 检查错误信息
                            val error = jsonResp.optString("error")
                            // optString gives an empty string when "error" is absent, so only a
                            // non-empty server error stops the flow here.
                            if (error.isNotEmpty()) {
                                showLoginErrorDialog(error)
                                LogUtils.writeLog("登录失败: ${error}", LogUtils.LogType.ERROR)
                                return@runOnUiThread
                            }
                            
                            // 解析token信息
                            val tokenType = jsonResp.optString("token_type", "Bearer")
                            val accessToken = jsonResp.optString("access_token", "")
                            val expiresIn = jsonResp.optLong("expires_in", 0)
                            
                            // A reply with no "error" and no "access_token" lands in the else
                            // branch and counts as a failed login.
                            if (accessToken.isNotEmpty()) {
                                // 保存 token 信息
                                GlobalVariables.wf_token_type = tokenType
                                // The type and the token are stored joined. For example, "Bearer"
                                // and "abc" become "Bearer abc", and that exact string is later
                                // sent as the Authorization header.
                                GlobalVariables.wf_token = "$tokenType $accessToken"
                                
                                // 计算并保存过期时间
                                if (expiresIn > 0) {
                                    // The expiry is now plus expires_in seconds, in local time.
                                    // For example, 7200 at 10:00:00 gives 12:00:00 on the same
                                    // day. When expires_in is 0 or missing, wf_session_expire
                                    // keeps its previous value.
                                    val expireTime = Calendar.getInstance()
                                    expireTime.add(Calendar.SECOND, expiresIn.toInt())
                                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    GlobalVariables.wf_session_expire = formatter.format(expireTime.time)
                                }
                                
                                // 保存设备信息中的 token（如果有）
                                val deviceInfo = jsonResp.optJSONObject("device")
                                if (deviceInfo != null) {
                                    // The device token goes into wf_session, which updateAddDevice
                                    // later posts as "token". Without a "device" object,
                                    // wf_session is left as it was.
                                    GlobalVariables.wf_session = deviceInfo.optString("token", "")
                                }
                                
                                // All four values are handed to KeychainManager under the same key
                                // names they have in GlobalVariables.
                                KeychainManager.setString(this@LoginActivity, "wf_token_type", GlobalVariables.wf_token_type)
                                KeychainManager.setString(this@LoginActivity, "wf_token", GlobalVariables.wf_token)
                                KeychainManager.setString(this@LoginActivity, "wf_session", GlobalVariables.wf_session)
                                KeychainManager.setString(this@LoginActivity, "wf_session_expire", GlobalVariables.wf_session_expire)
                                
                                // 获取用户信息
                                LogUtils.writeLog("登录成功，正在获取用户信息", LogUtils.LogType.INFO)
                                // This must come after wf_token is assigned above, because
                                // getUserInfo reads it for its Authorization header.
                                getUserInfo()
                            } else {
                                showLoginErrorDialog("获取Token失败")
                                LogUtils.writeLog("登录失败: 获取Token失败", LogUtils.LogType.ERROR)
                            }
                        } catch (e: Exception) {
                            // Any exception from the block above ends up here, including a body
                            // that is not valid JSON.
                            Log.e("WanFlow", "解析登录响应时出错", e)
                            showLoginErrorDialog("登录响应解析错误")
                            LogUtils.writeLog("登录失败: 解析响应出错 ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        // A null body (no response body at all) is reported as a generic login
                        // failure.
                        showLoginErrorDialog("登录失败，请重试")
                        LogUtils.writeLog("登录失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                }
            }
        })        
    }
    /**
     * Uses the platform's built-in email pattern, and the whole string must match.
     */
    private fun isValidEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Only the button is re-enabled, whatever the checkbox state is. The click handler checks the
     * terms again, so an unchecked box still blocks the login.
     */
    private fun enableUI() {
        binding.btnLogin.isEnabled = true
    }

    private fun showLoading(show: Boolean) {
        // 可以在这里添加进度条显示/隐藏逻辑
    }

    /**
     * The button has an empty action, so tapping it only closes the dialog, and the user submits
     * again by hand.
     */
    private fun showLoginErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("登录失败")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ -> }
            .show()
    }
    
    // 网络异常处理对话框
    private fun showNetworkErrorDialog(message: String) {
        // Retry reads the fields again when it is tapped and calls doLoginOfficial directly,
        // without the click handler's checks. It restarts from the login request even when the
        // failure came from getUserInfo.
        AlertDialog.Builder(this)
            .setTitle("网络错误")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ ->
                // 重新尝试登录
                val username = binding.etUsername.text.toString().trim()
                val password = binding.etPassword.text.toString().trim()
                doLoginOfficial(username, password)
            }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }
    /**
     * This step needs wf_token to have been set by a successful login, because it is sent as the
     * Authorization header.
     */
    private fun getUserInfo() {
        showLoading(true)
        // The button is disabled again while this request runs, just as it was for the login
        // request.
        binding.btnLogin.isEnabled = false

        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "user/userinfo")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()
            
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    showNetworkErrorDialog("获取用户信息失败，请检查网络连接")
                    LogUtils.writeLog("获取用户信息失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // Same body-reading pattern as the login callback: an I/O failure while reading
                // goes to onFailure.
                val jsonString = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    showLoading(false)
                    enableUI()
                    // Unlike the login step, this one requires both a 2xx status and a non-empty
                    // body.
                    if (!jsonString.isNullOrEmpty() && response.isSuccessful) {
                        try {
                            Log.d("WanFlow", "LoginActivity getUserInfo 响应内容: $jsonString")
                            val jsonResp = JSONObject(jsonString)
                            
                            // 解析用户基本信息
                            val user = jsonResp.optJSONObject("user")
                            val organizations = jsonResp.optJSONArray("organizations")
                            
                            if (user != null) {
                                // Missing fields fall back to an empty string or 0. An app_count
                                // of 0 later makes updateAddDevice skip the device request.
                                GlobalVariables.wf_uid = user.optString("id", "")
                                GlobalVariables.wf_nickname = user.optString("name", "")
                                GlobalVariables.wf_email = user.optString("email", "")
                                GlobalVariables.wf_phone = user.optString("phone", "")
                                GlobalVariables.wf_user_max_count = user.optInt("app_count", 0)
                                GlobalVariables.wf_saas_rule_only = user.optInt("saas_rule_only", 0) //是否只允许选择SAAS规则
                                GlobalVariables.wf_upload_limit = user.optInt("upload_limit", 0) 
                                GlobalVariables.wf_download_limit = user.optInt("download_limit", 0)
                                Log.d("WanFlow", "限速 upload=${GlobalVariables.wf_upload_limit}Mbps download=${GlobalVariables.wf_download_limit}Mbps")
                                // 获取公司信息
                                if (organizations != null && organizations.length() > 0) {
                                    // Only the first organization's name is kept, and when the
                                    // array is empty wf_company keeps its previous value.
                                    val firstOrg = organizations.getJSONObject(0)
                                    GlobalVariables.wf_company = firstOrg.optString("name", "")
                                }
                                // 判断角色
                                val roles = jsonResp.optJSONArray("roles")
                                // The role becomes "admin" if any entry is "admin", and "user"
                                // otherwise. For example, ["user","admin"] gives "admin". If there
                                // is no roles array, wf_roles keeps its previous value.
                                if (roles != null) {
                                    GlobalVariables.wf_roles = "user"
                                    for (i in 0 until roles.length()) {
                                        if (roles.getString(i) == "admin") {
                                            GlobalVariables.wf_roles = "admin"
                                            break
                                        }
                                    }
                                }
                                Log.d("WanFlow", "用户角色: ${GlobalVariables.wf_roles}")
                                // 读取脸部核对状态
                                GlobalVariables.wf_face_verified = jsonResp.optBoolean("face_verified", false)
                                Log.d("WanFlow", "getUserInfo face_verified = ${GlobalVariables.wf_face_verified}")
                                // 保存用户信息
                                saveUserInfo()
                                // isLoggedIn is set only after saveUserInfo has run and only on
                                // this successful path.
                                GlobalApplication.isLoggedIn = true

                                // The device update is chained last, so it can use wf_uid,
                                // wf_session and wf_user_max_count, which were filled in above.
                                LogUtils.writeLog("用户 ${GlobalVariables.wf_nickname}(${GlobalVariables.wf_uid}) 登录成功", LogUtils.LogType.INFO)
                                // 更新设备信息
                                updateAddDevice()
                            } else {
                                // A valid JSON reply without a "user" object is treated as a
                                // failure, and nothing is saved.
                                showLoginErrorDialog("获取用户信息失败，请重试")
                                LogUtils.writeLog("获取用户信息失败: 未找到用户数据", LogUtils.LogType.ERROR)
                            }
                        } catch (e: Exception) {
                            Log.e("WanFlow", "解析用户信息时出错", e)
                            showLoginErrorDialog("解析用户信息时出错")
                            LogUtils.writeLog("获取用户信息失败: 解析出错 ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        showLoginErrorDialog("获取用户信息失败，请重试")
                        LogUtils.writeLog("获取用户信息失败: 响应为空或状态码错误", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }
    /**
     * The device update can run several times, because the retry button in
     * showUpdateDeviceErrorDialog calls it again.
     */
    private fun updateAddDevice() {
       // The enter-transition overlap is switched off here and switched back on only on the cancel
       // path of showUpdateDeviceErrorDialog.
       window.setAllowEnterTransitionOverlap(false)
       // An app_count of 0 skips the request entirely. Navigation is then posted to the main
       // looper 300 ms later, the same delay used on the success path.
       if(GlobalVariables.wf_user_max_count == 0) {
           LogUtils.writeLog("用户跳过设备信息更新", LogUtils.LogType.INFO)
           Handler(Looper.getMainLooper()).postDelayed({
            navigateToMainActivity()
           }, 300)
           return
       }
        // 准备表单数据
        val body = FormBody.Builder()
            .add("uuid", GlobalVariables.wf_uuid)
            .add("token", GlobalVariables.wf_session)
            .add("user_id", GlobalVariables.wf_uid)
            .add("os", GlobalVariables.wf_os)
            .add("name", GlobalVariables.wf_devicename)
            .add("app_version", GlobalVariables.curVersion)
            .build()

        // 构建请求
        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "app/devices/update")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .post(body)
            .build()
            
        // Failures from this request show the retry/cancel dialog, not the login network dialog,
        // so the user cannot be sent back to the login step from here.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 网络连接失败的处理
                runOnUiThread {
                    // The order of the checks decides the message. UnknownHostException and
                    // messages containing "Failed to connect" both give the connection text, and a
                    // SocketTimeoutException or a message containing "timeout" gives the timeout
                    // text. Anything else shows the raw exception message.
                    val errorMessage = when {
                        e is UnknownHostException -> "无法连接到服务器，请检查网络连接"
                        e.message?.contains("Failed to connect") == true -> "无法连接到服务器，请检查网络连接"
                        e is SocketTimeoutException -> "服务器响应超时，请稍后重试"
                        e.message?.contains("timeout") == true -> "服务器响应超时，请稍后重试"
                        else -> "网络连接失败: ${e.message}"
                    }
                    
                    Log.e("WanFlow", errorMessage, e)
                    LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
                    showUpdateDeviceErrorDialog(errorMessage)
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // The body is read before switching threads, and a read failure falls back to
                // onFailure.
                val jsonString = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                runOnUiThread {
                    // Only a 2xx status gets to the JSON check; every other status goes to the
                    // status-code mapping below.
                    if (response.isSuccessful) {
                        try {
                            if (jsonString != null) {
                                // A missing "code" or a code of 0 both count as success. For
                                // example, {} or {"code":0} navigates on, while
                                // {"code":3,"message":"x"} shows "错误码 3, x". A non-integer code
                                // makes getInt throw, and that is caught as a parse error.
                                val jsonResp = JSONObject(jsonString)
                                
                                // 检查是否成功更新设备信息
                                if (jsonResp.has("code") && jsonResp.getInt("code") != 0) {
                                    // 服务器返回了错误码
                                    val errorMsg = jsonResp.optString("message", "未知错误")
                                    val fullErrorMessage = "更新设备信息失败: 错误码 ${jsonResp.getInt("code")}, $errorMsg"
                                    Log.e("WanFlow", fullErrorMessage)
                                    LogUtils.writeLog(fullErrorMessage, LogUtils.LogType.ERROR)
                                    showUpdateDeviceErrorDialog(fullErrorMessage)
                                } else {
                                    LogUtils.writeLog("用户设备信息更新成功", LogUtils.LogType.INFO)
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        navigateToMainActivity()
                                    }, 300)
                                }
                            } else {
                                // 响应体为空
                                showUpdateDeviceErrorDialog("服务器返回数据为空")
                            }
                        } catch (e: Exception) {
                            // JSON解析错误
                            Log.e("WanFlow", "更新设备信息解析错误", e)
                            showUpdateDeviceErrorDialog("更新设备信息解析错误: ${e.message}")
                        }
                    } else {
                        // HTTP请求失败
                        val errorMessage = when (response.code) {
                            // Four statuses get fixed messages, and anything else includes the
                            // number. For example, 502 is shown as "服务器返回错误: 502".
                            401 -> "认证失败，请重新登录"
                            403 -> "您没有权限执行此操作"
                            404 -> "请求的资源不存在"
                            500 -> "服务器内部错误，请稍后重试"
                            else -> "服务器返回错误: ${response.code}"
                        }
                        
                        Log.e("WanFlow", errorMessage)
                        LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
                        showUpdateDeviceErrorDialog(errorMessage)
                    }
                }
            }
        })
    }
    
    // 统一的错误对话框处理方法
    private fun showUpdateDeviceErrorDialog(errorMessage: String = "更新设备信息失败，请重试") {
        // Retry runs the whole device update again, so the dialog can come back repeatedly. Cancel
        // goes on to the main screen, so a failed device update never blocks entry.
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(errorMessage)
            .setPositiveButton("重试") { _, _ ->
                updateAddDevice()
            }
            .setNegativeButton("取消") { _, _ ->
                window.setAllowEnterTransitionOverlap(true);
                // The failure is logged before navigating, and the window overlap setting is
                // restored on this path only.
                LogUtils.writeLog("用户设备信息更新失败", LogUtils.LogType.ERROR)
                navigateToMainActivity()  // 当用户取消时直接进入主界面
            }
            .show()
    }
    // 保存用户信息
    private fun saveUserInfo() {
        // The identity strings go to KeychainManager, while the three numeric limits go to the
        // "wanflow_prefs" SharedPreferences.
        KeychainManager.setString(this, "wf_uid", GlobalVariables.wf_uid)
        KeychainManager.setString(this, "wf_nickname", GlobalVariables.wf_nickname)
        KeychainManager.setString(this, "wf_email", GlobalVariables.wf_email)
        KeychainManager.setString(this, "wf_company", GlobalVariables.wf_company)
        KeychainManager.setString(this, "wf_phone", GlobalVariables.wf_phone)
        KeychainManager.setString(this, "wf_roles", GlobalVariables.wf_roles)
        //保存用户规则相关标识符
        val sharedPreferences = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // The three ints are written in one editor.
        with (sharedPreferences.edit()) {
            putInt("wf_saas_rule_only", GlobalVariables.wf_saas_rule_only)
            putInt("wf_upload_limit", GlobalVariables.wf_upload_limit)
            putInt("wf_download_limit", GlobalVariables.wf_download_limit)
            // apply() makes the values visible in memory at once and writes them to disk in the
            // background.
            apply()
        }
        Log.d("WanFlow", "保存saas_rule_only值到SharedPreferences: ${GlobalVariables.wf_saas_rule_only}")
    }
    private fun navigateToMainActivity() {
        // The switch to MainActivity is passed as a callback, so it happens only when
        // FaceVerifyFlow invokes it for the LOGIN entry.
        FaceVerifyFlow.checkOnLoginOrLauncher(this, FaceVerifyFlow.Entry.LOGIN) { doNavigateToMainActivity() }
    }
    private fun doNavigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish() takes the login screen off the back stack, so pressing back in MainActivity
        // does not return here.
        finish() // 关闭登录页面
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result, whatever its request code, is also handed to FaceVerifyFlow
        // together with this activity.
        FaceVerifyFlow.handleActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * The span ranges come from indexOf on the literal text. Here "《用户协议》" starts at 7 and ends at
     * 13, and "《隐私政策》" spans 14 to 20. If the text is edited so that a marker is missing, indexOf
     * returns -1 and setSpan throws.
     */
    private fun setupTermsText() {
        val fullText = "我已阅读并同意《用户协议》和《隐私政策》"
        val spannableString = SpannableString(fullText)
        
        // 设置颜色
        val primaryColor = ContextCompat.getColor(this, R.color.primary)
        
        // 用户协议链接
        val userAgreementStart = fullText.indexOf("《用户协议》")
        // The end offset is exclusive, as setSpan expects.
        val userAgreementEnd = userAgreementStart + "《用户协议》".length
        
        // 隐私政策链接
        val privacyPolicyStart = fullText.indexOf("《隐私政策》")
        val privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length
        
        // 设置用户协议的点击事件
        val userAgreementClickableSpan = object : ClickableSpan() {
            // Both links open through openUrl, which handles an empty or unopenable URL.
            override fun onClick(widget: View) {
                openUrl(GlobalVariables.tos_link)
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // This drops the default link underline, and the link color is set both here and
                // by the ForegroundColorSpan below.
                ds.isUnderlineText = false
                ds.color = primaryColor
            }
        }
        
        // 设置隐私政策的点击事件
        val privacyPolicyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openUrl(GlobalVariables.privacy_link)
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = primaryColor
            }
        }
        
        // 应用点击事件
        spannableString.setSpan(userAgreementClickableSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at their edges.
        spannableString.setSpan(privacyPolicyClickableSpan, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // 应用颜色
        spannableString.setSpan(ForegroundColorSpan(primaryColor), userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(primaryColor), privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        binding.tvTermsContent.text = spannableString
        // Without LinkMovementMethod, the ClickableSpans would be drawn but would never receive
        // taps.
        binding.tvTermsContent.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the pressed link from flashing a background color.
        binding.tvTermsContent.highlightColor = android.graphics.Color.TRANSPARENT
    }
    
    /**
     * An empty URL only shows a toast. Any exception from startActivity, such as having no app
     * that can view the link, is logged and reported with a toast.
     */
    private fun openUrl(url: String) {
        try {
            if (url.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } else {
                Toast.makeText(this, "链接地址未配置", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("WanFlow", "打开链接失败", e)
            Toast.makeText(this, "打开链接失败", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * This runs before clearFocus in the touch handler, so currentFocus still refers to the field
     * that owns the keyboard. When nothing is focused, it does nothing.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
    
    private fun clearFocus() {
        // Both fields are cleared, because either one may hold the focus.
        binding.etUsername.clearFocus()
        binding.etPassword.clearFocus()
    }
}
