/*
 * Sends the user's upload and download limits to the core's API as one PATCH to /configs.
 * applyUserRateLimit reads both limits on the calling thread and returns early when neither is
 * positive. Otherwise it builds and sends the JSON body in a coroutine on Dispatchers.IO, so it
 * returns before the request is done.
 */
package com.brametra.wanflow.utils

import android.util.Log
import com.brametra.wanflow.GlobalVariables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 把用户限速（wf_upload_limit / wf_download_limit，单位 Mbps，0 表示不限速）下发给内核的
 * Clash API（CLASH_API_CONTROLLER，以 CLASH_API_SECRET 作 Bearer）。
 * Runs off the main thread; failures are only logged.
 */
object ClashRateLimiter {
    private const val TAG = "ClashRateLimiter"

    /**
     * One client is shared by all calls; the 3-second connect and read timeouts bound how long a
     * call hangs when nothing answers.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    fun applyUserRateLimit() {
        val upload = GlobalVariables.wf_upload_limit
        val download = GlobalVariables.wf_download_limit
        // Nothing is sent only when both limits are 0 or below; with upload 0 and download 50,
        // both values go out.
        if (upload <= 0 && download <= 0) {
            Log.i(TAG, "用户未设置限速，跳过")
            return
        }

        // Each call gets a new scope and keeps no job, so calls cannot be cancelled and two calls
        // may reach the API in either order.
        CoroutineScope(Dispatchers.IO).launch {
            val body = JSONObject()
                .put("upload_limit", upload)
                .put("download_limit", download)
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("http://${GlobalVariables.CLASH_API_CONTROLLER}/configs")
                .header("Authorization", "Bearer ${GlobalVariables.CLASH_API_SECRET}")
                .patch(body)
                .build()

            try {
                // use closes the response; any HTTP status, errors included, is only logged.
                client.newCall(request).execute().use { response ->
                    Log.i(TAG, "限速下发: upload=${upload}Mbps download=${download}Mbps (HTTP ${response.code})")
                }
            } catch (e: Exception) {
                Log.w(TAG, "限速下发失败: ${e.message}")
            }
        }
    }
}
