/*
 * Shows a non-cancelable consent dialog for the privacy policy and user agreement, keeps the
 * acceptance flag in SharedPreferences, and fetches policy text over HTTP. showPrivacyPolicyDialog
 * wires two link TextViews to open WebViewActivity and the agree/disagree buttons to dismiss the
 * dialog and call back. Only agreeing writes the flag that isPrivacyPolicyAccepted reads.
 * fetchPrivacyPolicyContent does not depend on the dialog and reports only through its callbacks.
 */
package com.brametra.wanflow.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.brametra.wanflow.R
import com.brametra.wanflow.WebViewActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 隐私政策和用户协议帮助类
 * 提供隐私政策和用户协议显示、同意状态管理功能
 * 支持从URL加载隐私政策和用户协议内容
 */
object PrivacyPolicyHelper {
    private const val TAG = "PrivacyPolicyHelper"
    private const val PREF_NAME = "privacy_policy_prefs"
    private const val KEY_PRIVACY_ACCEPTED = "privacy_policy_accepted"

    /**
     * 检查是否已同意隐私政策和用户协议
     * @param context 上下文
     * @return 是否已同意
     */
    fun isPrivacyPolicyAccepted(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install or cleared app data counts as not accepted.
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    /**
     * 设置已同意隐私政策和用户协议
     * @param context 上下文
     */
    private fun setPrivacyPolicyAccepted(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The shown code only ever writes true; apply() saves in the background, but the next read
        // already sees the new value.
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
        Log.i(TAG, "用户已同意隐私政策")
    }

    /**
     * 显示隐私政策和用户协议对话框
     * @param activity 当前Activity
     * @param privacyUrl 隐私政策URL
     * @param tosUrl 用户协议URL
     * @param onAccepted 同意回调
     * @param onRejected 拒绝回调
     */
    fun showPrivacyPolicyDialog(
        activity: Activity,
        privacyUrl: String,
        tosUrl: String = "",
        onAccepted: () -> Unit,
        onRejected: () -> Unit
    ) {
        Log.i(TAG, "准备展示隐私政策和用户协议对话框")
        Log.i(TAG, "隐私政策URL: $privacyUrl")
        Log.i(TAG, "用户协议URL: $tosUrl")

        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_privacy_policy_agreement, null)

        val tvUserAgreement = view.findViewById<TextView>(R.id.tv_user_agreement)
        val tvPrivacyPolicy = view.findViewById<TextView>(R.id.tv_privacy_policy)

        // 点击用户协议
        tvUserAgreement.setOnClickListener {
            // An empty URL, including the default tosUrl, shows a toast instead of launching an
            // empty page.
            if (tosUrl.isNotEmpty()) {
                Log.i(TAG, "用户点击查看用户协议")
                openUrlInFullScreen(activity, tosUrl, "用户协议")
            } else {
                Log.w(TAG, "用户协议URL为空")
                Toast.makeText(activity, "用户协议链接暂未配置", Toast.LENGTH_SHORT).show()
            }
        }

        // 点击隐私政策
        tvPrivacyPolicy.setOnClickListener {
            if (privacyUrl.isNotEmpty()) {
                Log.i(TAG, "用户点击查看隐私政策")
                openUrlInFullScreen(activity, privacyUrl, "隐私政策")
            } else {
                Log.w(TAG, "隐私政策URL为空")
                Toast.makeText(activity, "隐私政策链接暂未配置", Toast.LENGTH_SHORT).show()
            }
        }

        // Because the dialog is not cancelable, back presses and outside taps do nothing. The two
        // buttons are the only way to close it, and each one invokes exactly one callback.
        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // 设置对话框样式
        dialog.window?.apply {
            // A transparent window background lets the layout draw its own background, and
            // MATCH_PARENT widens the dialog past its default width.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // 同意按钮
        view.findViewById<TextView>(R.id.btn_agree).setOnClickListener {
            Log.i(TAG, "用户点击已阅读并同意")
            // The flag is stored before dismiss and onAccepted, so the callback already sees
            // isPrivacyPolicyAccepted return true.
            setPrivacyPolicyAccepted(activity)
            dialog.dismiss()
            onAccepted()
        }

        // 不同意按钮
        view.findViewById<TextView>(R.id.btn_disagree).setOnClickListener {
            Log.i(TAG, "用户点击不同意")
            // Nothing is stored here, so isPrivacyPolicyAccepted stays false and the caller
            // decides what rejection means.
            dialog.dismiss()
            onRejected()
        }

        dialog.show()
        Log.i(TAG, "隐私政策对话框已显示")
    }

    /**
     * 在全屏Activity中打开URL
     * @param activity 当前Activity
     * @param url 要打开的URL
     * @param title 页面标题
     */
    private fun openUrlInFullScreen(activity: Activity, url: String, title: String) {
        Log.i(TAG, "在全屏Activity中打开: $title - $url")
        
        val webViewIntent = Intent(activity, WebViewActivity::class.java).apply {
            // These are plain string keys; the receiving activity has to read them under the same
            // names.
            putExtra("extra_url", url)
            putExtra("extra_title", title)
        }
        
        activity.startActivity(webViewIntent)
    }

    /**
     * 从URL获取隐私政策内容
     * @param url 隐私政策URL
     * @param onSuccess 成功回调，返回内容
     * @param onFailure 失败回调，返回异常
     */
    fun fetchPrivacyPolicyContent(
        url: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        Log.i(TAG, "开始获取隐私政策内容: $url")

        // Each fetch builds its own client. enqueue returns at once, and both callbacks run on an
        // OkHttp worker thread, so UI work inside them must be posted to the main thread.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取隐私政策内容失败", e)
                onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Reading the body can throw. That case goes through this Callback's own
                // onFailure, which logs the error and calls the caller's onFailure, and the return
                // stops any further handling.
                val body = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                // A non-2xx status becomes an IOException such as "HTTP 404" even when a body
                // arrived, while an empty 200 body still counts as success.
                if (response.isSuccessful && body != null) {
                    Log.i(TAG, "隐私政策内容获取成功，长度: ${body.length}")
                    onSuccess(body)
                } else {
                    Log.e(TAG, "隐私政策内容获取失败: HTTP ${response.code}")
                    onFailure(IOException("HTTP ${response.code}"))
                }
            }
        })
    }
}
