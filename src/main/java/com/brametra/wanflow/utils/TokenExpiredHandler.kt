/*
 * Shows one non-cancellable "login expired" dialog when a 401 is reported, then wipes the stored
 * user data and restarts at the login screen. handle401Error moves itself onto the main thread and
 * uses a flag, tied to the activity showing the dialog, to avoid stacking dialogs. On confirmation
 * it runs the optional logout callback, then clearUserData, then navigateToLogin, in that order.
 * clearUserData resets the in-memory GlobalVariables fields, the KeychainManager entries and three
 * keys in the "wanflow_prefs" preferences.
 */
package com.brametra.wanflow.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import java.lang.ref.WeakReference

/**
 * Token 过期处理工具类
 * 当接口返回 401 时，显示对话框并引导用户返回登录页
 */
object TokenExpiredHandler {
    
    /**
     * Bound to the main looper so calls arriving on any thread can be re-posted to the UI thread,
     * where the dialog must be built.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 标志位，避免重复显示对话框
    @Volatile
    private var isDialogShowing = false

    // The activity that shows the dialog. Destroying it (a rotation) takes the dialog along without
    // calling its dismiss listener, so the flag above counts only while this activity lives.
    private var dialogActivity: WeakReference<Activity>? = null
    
    /**
     * 处理 401 错误
     * @param context 上下文
     * @param onLogout 登出回调（可选）
     */
    fun handle401Error(context: Context, onLogout: (() -> Unit)? = null) {
        // 确保在主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters this same method on the main thread, so the flag checks below only ever
            // run there and competing calls are serialized.
            mainHandler.post {
                handle401Error(context, onLogout)
            }
            // The dialog appears later, so the caller cannot assume it is showing when this
            // returns.
            return
        }
        
        // 如果对话框已经在显示，直接返回
        if (isDialogShowing && dialogActivity?.get()?.isDestroyed == false) {
            // A repeat 401 is dropped only while the showing activity is alive; if that activity
            // is destroyed or already collected, get() yields true or null, the comparison fails
            // and a new dialog is allowed.
            return
        }
        
        // Set before branching, so every early exit below must clear it again, as the
        // finishing-activity and non-Activity branches do.
        isDialogShowing = true
        
        if (context is Activity) {
            // 如果Activity正在销毁，不显示对话框
            if (context.isFinishing || context.isDestroyed) {
                isDialogShowing = false
                return
            }
            
            // Held weakly so this singleton does not keep a finished activity in memory.
            dialogActivity = WeakReference(context)
            AlertDialog.Builder(context)
                .setTitle("登录已过期")
                .setMessage("您的登录状态已过期，请重新登录")
                .setCancelable(false)
                .setPositiveButton("重新登录") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Cleared before the callbacks run, so a 401 raised during logout or
                    // navigation can show a fresh dialog.
                    isDialogShowing = false
                    onLogout?.invoke()
                    // Runs after onLogout, so the callback still sees the old token and user
                    // fields.
                    clearUserData(context)
                    navigateToLogin(context)
                }
                .setOnDismissListener {
                    // Also clears the flag when the dialog is dismissed other than through the
                    // button, for example by code calling dismiss().
                    isDialogShowing = false
                }
                .show()
        } else {
            // 如果不是Activity，直接处理
            isDialogShowing = false
            // Without an Activity no dialog can be shown, so the user data is left in place and
            // only a warning is logged.
            LogUtils.writeLog("Token过期但无法获取Activity上下文", LogUtils.LogType.WARNING)
        }
    }
    
    /**
     * 处理 401 错误（Fragment 版本）
     */
    fun handle401Error(fragment: Fragment, onLogout: (() -> Unit)? = null) {
        // A fragment with no attached activity makes this call do nothing.
        fragment.activity?.let { activity ->
            handle401Error(activity, onLogout)
        }
    }
    
    /**
     * 清除用户数据
     */
    fun clearUserData(context: Context) {
        // 清除 GlobalVariables
        GlobalApplication.isLoggedIn = false
        // Fields are reset to empty strings; only currentNodeInfo is set to null.
        GlobalVariables.wf_token = ""
        GlobalVariables.wf_uid = ""
        GlobalVariables.wf_email = ""
        GlobalVariables.wf_phone = ""
        GlobalVariables.wf_nickname = ""
        GlobalVariables.wf_company = ""
        GlobalVariables.wf_roles = ""
        GlobalVariables.wf_session = ""
        GlobalVariables.wf_session_expire = ""
        GlobalVariables.wf_selectServerID = ""
        GlobalVariables.wf_selectServerType = ""
        GlobalVariables.wf_selectServerSaasIds = ""
        GlobalVariables.wf_selectSaaSID = ""
        GlobalVariables.wf_selectRulePackageID = ""
        GlobalVariables.currentNodeInfo = null
        
        // 清除 Keychain (SharedPreferences)
        KeychainManager.setString(context, "wf_token", "")
        // These seven keys are overwritten with empty strings rather than removed.
        KeychainManager.setString(context, "wf_uid", "")
        KeychainManager.setString(context, "wf_email", "")
        KeychainManager.setString(context, "wf_nickname", "")
        KeychainManager.setString(context, "wf_selectServerID", "")
        KeychainManager.setString(context, "wf_selectServerType", "")
        KeychainManager.setString(context, "wf_selectServerSaasIds", "")
        
        // 清除 SharedPreferences
        context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("selected_node_id")
            .remove("selected_node_type")
            .remove("selected_node_saas_ids")
            .apply()
        
        LogUtils.writeLog("Token过期，已清除用户数据", LogUtils.LogType.INFO)
    }
    
    /**
     * 跳转到登录页面
     */
    private fun navigateToLogin(context: Context) {
        val intent = Intent(context, LoginActivity::class.java).apply {
            // NEW_TASK allows starting from a non-Activity context; together with CLEAR_TASK the
            // existing task's activities are removed, so Back cannot return to a logged-in screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
        
        // 如果是Activity，关闭当前页面
        if (context is Activity) {
            context.finish()
        }
    }
    
    /**
     * 检查响应码是否为 401
     * @return true 表示是 401 错误，false 表示不是 401
     */
    fun isUnauthorized(responseCode: Int): Boolean {
        // Only an exact 401 counts; for example, 403 returns false.
        return responseCode == 401
    }
}
