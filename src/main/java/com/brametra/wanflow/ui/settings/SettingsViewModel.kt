package com.brametra.wanflow.ui.settings

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.TokenExpiredHandler

/**
 * Holds the settings screen state. Values are read once from GlobalVariables and storage when the
 * view model is created; the setters write storage first and then publish the new value. All
 * methods assign value directly and so must run on the main thread.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "SettingsViewModel"
        private const val PREFS_NAME = "wanflow_prefs"
        private const val KEY_SMART_ROUTING = "smart_routing_enabled"
        private const val KEY_REMOTE_DNS = "wf_remote_dns"
        private const val ROLE_ADMIN = "管理员"
        private const val ROLE_USER = "普通用户"
    }

    private val context: Context
        get() = getApplication<Application>().applicationContext

    private val _appVersion = MutableLiveData<String>()
    val appVersion: LiveData<String> = _appVersion

    private val _remoteDnsEnabled = MutableLiveData<Boolean>()
    val remoteDnsEnabled: LiveData<Boolean> = _remoteDnsEnabled

    private val _smartRoutingEnabled = MutableLiveData<Boolean>()
    val smartRoutingEnabled: LiveData<Boolean> = _smartRoutingEnabled

    private val _userNickname = MutableLiveData<String>()
    val userNickname: LiveData<String> = _userNickname

    private val _userEmail = MutableLiveData<String>()
    val userEmail: LiveData<String> = _userEmail

    /**
     * "管理员" for the admin role, so SettingsFragment can pick the admin style by this text.
     */
    private val _userRole = MutableLiveData<String>()
    val userRole: LiveData<String> = _userRole

    private val _userRoleVisible = MutableLiveData<Boolean>()
    val userRoleVisible: LiveData<Boolean> = _userRoleVisible

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean> = _isLoggedIn

    init {
        _appVersion.value = GlobalVariables.curVersion
        // LauncherActivity loads wf_remote_dns from the Keychain at startup; "1" means on.
        _remoteDnsEnabled.value = GlobalVariables.wf_remote_dns == "1"
        _smartRoutingEnabled.value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SMART_ROUTING, false)
        loadUserInfo()
    }

    private fun loadUserInfo() {
        // Same test as HomeViewModel: a stored token means a signed-in user.
        val loggedIn = GlobalApplication.isLoggedIn || GlobalVariables.wf_token.isNotEmpty()
        _isLoggedIn.value = loggedIn
        if (loggedIn) {
            _userNickname.value = GlobalVariables.wf_nickname.ifEmpty { GlobalVariables.wf_email }
            _userEmail.value = GlobalVariables.wf_email.ifEmpty { GlobalVariables.wf_phone }
            _userRole.value = if (GlobalVariables.wf_roles == "admin") ROLE_ADMIN else ROLE_USER
            _userRoleVisible.value = true
        } else {
            _userNickname.value = "未登录"
            _userEmail.value = "请先登录"
            _userRole.value = ""
            _userRoleVisible.value = false
        }
        Log.d(TAG, "用户信息: 登录=$loggedIn, 角色=${GlobalVariables.wf_roles}")
    }

    /**
     * 远程DNS开关：写入 Keychain 与 GlobalVariables（"1" 开启，"0" 关闭），下次启动服务时生效
     */
    fun setRemoteDnsEnabled(enabled: Boolean) {
        val value = if (enabled) "1" else "0"
        GlobalVariables.wf_remote_dns = value
        KeychainManager.setString(context, KEY_REMOTE_DNS, value)
        _remoteDnsEnabled.value = enabled
        Log.d(TAG, "远程DNS已${if (enabled) "开启" else "关闭"}")
        LogUtils.writeLog("远程DNS设置为: $value", LogUtils.LogType.INFO)
    }

    /**
     * 智能分流开关：写入 SharedPreferences，生成配置时读取
     */
    fun setSmartRoutingEnabled(enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SMART_ROUTING, enabled)
            .apply()
        _smartRoutingEnabled.value = enabled
        Log.d(TAG, "智能分流已${if (enabled) "开启" else "关闭"}")
        LogUtils.writeLog("智能分流设置为: $enabled", LogUtils.LogType.INFO)
    }

    /**
     * 退出登录：清除登录时保存的用户数据和登录标志
     */
    fun logout() {
        // Clears the stored user and the login flag.
        TokenExpiredHandler.clearUserData(context)
        loadUserInfo()
        LogUtils.writeLog("用户已退出登录", LogUtils.LogType.INFO)
    }
}
