/*
 * Makes two authenticated HTTP calls against the API base in GlobalVariables: one requests QR
 * content that starts face verification, the other reads the user profile and updates
 * GlobalVariables.wf_face_verified. Both send the stored token as Authorization and run
 * asynchronously on one OkHttp client. Their callbacks therefore arrive on OkHttp background
 * threads, and callers must switch threads before touching UI. Each network or parsing outcome is
 * turned into a plain callback value instead of a thrown exception.
 */
package com.brametra.wanflow.utils

import android.util.Log
import com.brametra.wanflow.GlobalVariables
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 人脸实名认证管理器
 * 提供生成二维码与刷新用户信息的能力
 */
object FaceVerifyManager {
    private const val TAG = "FaceVerifyManager"
    /**
     * One client is shared by both requests, so they reuse its connection pool and threads.
     */
    private val client = OkHttpClient()

    // 生成二维码时传入的参数
    private const val DOMAIN = "https://console.service.example"
    const val REDIRECT_URL = "https://console.service.example/verify/success"

    /**
     * 生成人脸实名认证二维码
     * 成功回调中返回 qr_content 字符串
     */
    fun generateQr(callback: (qrContent: String?, errorMessage: String?) -> Unit) {
        // The path is appended directly, so the base URL has to end with a slash for the endpoint
        // to resolve.
        val url = GlobalVariables.wf_api_offical + "verify/face/generate-qr"
        val formBody = FormBody.Builder()
            .add("domain", DOMAIN)
            .add("redirect_url", REDIRECT_URL)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", GlobalVariables.wf_token)
            .header("Accept", "application/json")
            .post(formBody)
            .build()

        Log.d(TAG, "generateQr 请求: $url")
        // enqueue returns at once; the result comes only through the callback below.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "generateQr 网络失败", e)
                callback(null, "网络异常，请稍后重试")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body?.string()
                    Log.d(TAG, "generateQr 响应: code=${response.code}, body=$body")
                    if (response.isSuccessful && body != null) {
                        val json = JSONObject(body)
                        val data = json.optJSONObject("data")
                        // A missing data object and a missing qr_content key both become an empty
                        // string, so a body like {"data":{}} takes the error branch, using the
                        // top-level message or a default.
                        val qrContent = data?.optString("qr_content", "") ?: ""
                        if (qrContent.isNotEmpty()) {
                            Log.d(TAG, "generate-qr qr_content = $qrContent")
                            callback(qrContent, null)
                        } else {
                            callback(null, json.optString("message", "获取认证链接失败"))
                        }
                    } else {
                        // A 401 response, for example, yields a message ending in "HTTP 401".
                        callback(null, "获取认证链接失败: HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "generateQr 解析失败", e)
                    callback(null, "认证链接解析失败")
                }
            }
        })
    }

    /**
     * 调用个人信息接口刷新 face_verified
     * 回调返回最新的 verified 状态
     */
    fun refreshUserInfo(callback: (verified: Boolean) -> Unit) {
        val url = GlobalVariables.wf_api_offical + "user/userinfo"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "refreshUserInfo 失败", e)
                // 保持原值
                callback(GlobalVariables.wf_face_verified)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body?.string()
                    if (response.isSuccessful && body != null) {
                        val json = JSONObject(body)
                        // face_verified is read from the top level of the body; a successful
                        // response without it counts as false and overwrites the cached flag.
                        val verified = json.optBoolean("face_verified", false)
                        GlobalVariables.wf_face_verified = verified
                        Log.d(TAG, "refreshed face_verified = $verified")
                        callback(verified)
                    } else {
                        // Non-success statuses, like network and parse failures, report the cached
                        // flag unchanged, so the caller cannot tell a failed refresh from an
                        // unchanged status.
                        callback(GlobalVariables.wf_face_verified)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "refreshUserInfo 解析失败", e)
                    callback(GlobalVariables.wf_face_verified)
                }
            }
        })
    }
}
