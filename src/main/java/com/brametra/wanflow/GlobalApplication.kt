/*
 * Sets up process-wide state when the app starts. It forces the light theme, stores this instance
 * in the companion object, resets the login flag, and hands the context to GlobalVariables. It
 * then copies the installed version name into GlobalVariables.curVersion and gives the context to
 * Seq. The version lookup and the Seq setup each catch and log their own exceptions, so a failure
 * in either one does not stop startup.
 */
package com.brametra.wanflow

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import go.Seq

class GlobalApplication : Application() {
    companion object {

        private const val TAG = "WanFlowApp"
        
        // Application instance
        lateinit var application: GlobalApplication
            /**
             * Only onCreate assigns this field, so reading it before onCreate runs throws
             * UninitializedPropertyAccessException.
             */
            private set
        
        // Login status
        var isLoggedIn = false
            set(value) {
                // Every assignment is logged, even when the value does not change, including the
                // reset to false in onCreate.
                field = value
                Log.d(TAG, "登录状态更新为: $value")
            }
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "应用程序启动")
        

        // This overrides the system dark-mode setting, so activities created afterwards use the
        // light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        
        // Set instance reference
        application = this
        
        // Set login status
        isLoggedIn = false
        
        // 设置全局应用上下文，供 GlobalVariables 使用
        GlobalVariables.setAppContext(this)
        // This runs before initAppVersion, so GlobalVariables already holds a context when the
        // version is written.
        Log.d(TAG, "已设置全局应用上下文")

        // Get app version number
        initAppVersion()

        Log.i(TAG, "VPN 内核: Sing-box（唯一内核）")

        // Initialize sing-box Seq context for gomobile bindings
        try {
            Seq.setContext(this)
            Log.i(TAG, "已初始化 sing-box Seq 上下文")
        } catch (e: Exception) {
            Log.e(TAG, "初始化 sing-box Seq 上下文失败", e)
        }
    }
    
    /**
     * 初始化应用版本号
     */
    private fun initAppVersion() {
        try {
            // API 33 added the PackageInfoFlags overload. Older versions take plain int flags, and
            // 0 requests no extra package data.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            // A null versionName becomes "1.0.0". If getPackageInfo throws, this line is skipped
            // and curVersion keeps its initial "1.5.0".
            GlobalVariables.curVersion = packageInfo.versionName ?: "1.0.0"
            Log.d(TAG, "应用版本号: ${GlobalVariables.curVersion}")
        } catch (e: Exception) {
            Log.e(TAG, "获取应用版本号失败", e)
        }
    }

}
