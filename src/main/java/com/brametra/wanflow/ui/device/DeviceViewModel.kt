/*
 * Fetches the account's device list from a REST endpoint and asks the server to force a device
 * offline, exposing the outcomes as LiveData. Both calls are enqueued on OkHttp, so their
 * callbacks run off the main thread and every LiveData update goes through postValue. Both flows
 * map network failures and non-2xx codes to the same user-facing texts, post them as
 * Result.failure and log them to Logcat and LogUtils. When a logout succeeds, the flow hops to the
 * main looper and runs the fetch again, so observers receive a fresh device list.
 */
package com.brametra.wanflow.ui.device

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.LogUtils

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DeviceViewModel : ViewModel() {
    
    /**
     * Set true when either request is enqueued and false as soon as its callback starts, before
     * parsing; with two calls in flight the first one to finish clears it.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    // 从API响应解析的设备列表
    private val _deviceList = MutableLiveData<List<Device>>()
    val deviceList: LiveData<List<Device>> = _deviceList
    
    // 操作结果
    private val _operationResult = MutableLiveData<Result<String>>()
    val operationResult: LiveData<Result<String>> = _operationResult
    
    /**
     * A single client shared by both requests of this ViewModel.
     */
    private val client = OkHttpClient()
    
    /**
     * 获取设备列表 - 字段含义: id=设备ID, name=设备名称, os=操作系统, ip=IP地址, status=状态, uuid=设备唯一标识
     */
    fun getDeviceList() {
        _isLoading.postValue(true)
        
        // The path is joined to the base by plain concatenation, so the base must end with a slash
        // for the URL to be well formed.
        val request = Request.Builder()
            .url("${GlobalVariables.wf_api_offical}app/devices/")
            .header("Authorization", GlobalVariables.wf_token)
            .get()
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                _isLoading.postValue(false)
                
                // Type checks run before message checks, and the message matches are
                // case-sensitive. For example, an IOException with the message "Read timeout"
                // misses the type branches and lands in the fourth branch.
                val errorMessage = when {
                    e is UnknownHostException -> {
                        "无法连接到服务器，请检查网络连接"
                    }
                    e.message?.contains("Failed to connect") == true -> {
                        "无法连接到服务器，请检查网络连接"
                    }
                    e is SocketTimeoutException -> {
                        "服务器响应超时，请稍后重试"
                    }
                    e.message?.contains("timeout") == true -> {
                        "服务器响应超时，请稍后重试"
                    }
                    else -> {
                        "网络请求失败: ${e.message}"
                    }
                }
                
                _operationResult.postValue(Result.failure(Exception(errorMessage)))
                Log.e("DeviceViewModel", errorMessage, e)
                LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
            }
            
            override fun onResponse(call: Call, response: Response) {
                _isLoading.postValue(false)
                
                try {
                    // Any non-2xx code ends the flow here, and codes without their own text fall
                    // through to the generic text. For example, 502 yields "服务器返回错误: 502". The
                    // body is never read on this path, so the response is closed explicitly.
                    if (!response.isSuccessful) {
                        val errorMessage = when (response.code) {
                            401 -> "认证失败，请重新登录"
                            403 -> "您没有权限执行此操作"
                            404 -> "请求的资源不存在"
                            500 -> "服务器内部错误，请稍后重试"
                            else -> "服务器返回错误: ${response.code}"
                        }
                        
                        _operationResult.postValue(Result.failure(Exception(errorMessage)))
                        Log.e("DeviceViewModel", errorMessage)
                        LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
                        response.close()
                        return
                    }
                    
                    // string() reads the whole body into memory and closes it. A null body goes to
                    // the "response empty" failure below.
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        val jsonResponse = JSONObject(responseBody)
                        Log.d("DeviceViewModel", "getDeviceList响应: $jsonResponse")
                        
                        // 解析响应格式
                        if (jsonResponse.has("message") && jsonResponse.has("data")) {
                            val dataArray = jsonResponse.optJSONArray("data") ?: JSONArray()
                            val deviceList = mutableListOf<Device>()
                            
                            for (i in 0 until dataArray.length()) {
                                // A non-object element makes getJSONObject throw. That aborts the
                                // whole loop into the catch below, so no partial list is posted.
                                val deviceJson = dataArray.getJSONObject(i)
                                // optString turns missing fields into empty strings instead of
                                // throwing. isSelf marks the entry whose uuid equals this
                                // installation's wf_uuid.
                                val device = Device(
                                    id = deviceJson.optString("id"),
                                    name = deviceJson.optString("name"),
                                    os = deviceJson.optString("os"),
                                    ip = deviceJson.optString("ip"),
                                    uuid = deviceJson.optString("uuid"),
                                    status = deviceJson.optString("status"),
                                    isSelf = deviceJson.optString("uuid") == GlobalVariables.wf_uuid
                                )
                                deviceList.add(device)
                            }
                            
                            Log.d("DeviceViewModel", "解析到${deviceList.size}台设备")
                            _deviceList.postValue(deviceList)
                            _operationResult.postValue(Result.success("获取设备列表成功"))
                            LogUtils.writeLog("获取设备列表成功，共${deviceList.size}台设备", LogUtils.LogType.INFO)
                        } else {
                            // This branch runs when either key is absent, so "message" may still
                            // be present. A positive code is prefixed: {"code":7,"message":"x"}
                            // gives "错误码: 7, x", while a missing code defaults to -1 and leaves
                            // the message alone.
                            val message = jsonResponse.optString("message", "获取设备列表失败")
                            val code = jsonResponse.optInt("code", -1)
                            val errorMsg = if (code > 0) {
                                "错误码: $code, $message"
                            } else {
                                message
                            }
                            Log.e("DeviceViewModel", "获取设备列表失败: $errorMsg")
                            _operationResult.postValue(Result.failure(Exception(errorMsg)))
                            LogUtils.writeLog("获取设备列表失败: $errorMsg", LogUtils.LogType.ERROR)
                        }
                    } else {
                        Log.e("DeviceViewModel", "响应体为空")
                        _operationResult.postValue(Result.failure(Exception("响应为空")))
                        LogUtils.writeLog("获取设备列表失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                } catch (e: JSONException) {
                    Log.e("DeviceViewModel", "JSON解析异常: ${e.message}", e)
                    _operationResult.postValue(Result.failure(e))
                    LogUtils.writeLog("获取设备列表失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
        })
    }


    
    /**
     * 强制设备离线 - 使用POST方法，成功后唤起getDeviceListFromBackground方法
     */
    fun deviceLogout(device: Device) {
        _isLoading.postValue(true)
        
        // 构建强制离线请求JSON
        val requestJson = JSONObject().apply {
            // The target device is identified only by its uuid, and a null uuid is sent as an
            // empty string. The other fields carry this installation's own session and identity
            // from GlobalVariables.
            put("uuid", device.uuid ?: "")
            put("token", GlobalVariables.wf_session)
            put("user_id", GlobalVariables.wf_uid)
            put("os", GlobalVariables.wf_os)
            put("name", GlobalVariables.wf_devicename)
        }
        
        // 使用POST请求
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // If the media-type string failed to parse, the body would be sent with no content type.
        val requestBody = requestJson.toString().toRequestBody(mediaType)
        
        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "app/devices/logout")
            .header("Authorization", GlobalVariables.wf_token)
            .post(requestBody)
            .build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                _isLoading.postValue(false)
                
                val errorMessage = when {
                    e is UnknownHostException -> "无法连接到服务器，请检查网络连接"
                    e.message?.contains("Failed to connect") == true -> "无法连接到服务器，请检查网络连接"
                    e is SocketTimeoutException -> "服务器响应超时，请稍后重试"
                    e.message?.contains("timeout") == true -> "服务器响应超时，请稍后重试"
                    else -> "网络请求失败: ${e.message}"
                }
                
                _operationResult.postValue(Result.failure(Exception(errorMessage)))
                Log.e("DeviceViewModel", errorMessage, e)
                LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
            }
            
            override fun onResponse(call: Call, response: Response) {
                _isLoading.postValue(false)
                
                try {
                    // Uses the same status-to-message mapping as getDeviceList. The body is unread
                    // on this path, so the response is closed here too.
                    if (!response.isSuccessful) {
                        val errorMessage = when (response.code) {
                            401 -> "认证失败，请重新登录"
                            403 -> "您没有权限执行此操作"
                            404 -> "请求的资源不存在"
                            500 -> "服务器内部错误，请稍后重试"
                            else -> "服务器返回错误: ${response.code}"
                        }
                        
                        _operationResult.postValue(Result.failure(Exception(errorMessage)))
                        Log.e("DeviceViewModel", errorMessage)
                        LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
                        response.close()
                        return
                    }
                    
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        val jsonResponse = JSONObject(responseBody)
                        Log.d("DeviceViewModel", "deviceLogout: $jsonResponse")
                        
                        // 检查是否有message字段表示成功
                        if (jsonResponse.has("message")) {
                            // 成功响应
                            _operationResult.postValue(Result.success("设置设备离线成功"))
                            // The refresh starts after the success result is posted. Its own posts
                            // then set isLoading to true again and emit a second result for the
                            // list fetch.
                            LogUtils.writeLog("设置设备离线成功", LogUtils.LogType.INFO)
                            
                            // 唤起getDeviceListFromBackground方法刷新设备列表
                            getDeviceListFromBackground()
                        } else {
                            // 检查是否有错误信息
                            val errorMessage = jsonResponse.optString("message", "设置设备离线失败")
                            _operationResult.postValue(Result.failure(Exception(errorMessage)))
                            LogUtils.writeLog("设置设备离线失败: $errorMessage", LogUtils.LogType.ERROR)
                        }
                    } else {
                        _operationResult.postValue(Result.failure(Exception("响应为空")))
                        LogUtils.writeLog("设置设备离线失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                } catch (e: JSONException) {
                    _operationResult.postValue(Result.failure(e))
                    LogUtils.writeLog("设置设备离线失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
        })
    }
    
    /**
     * 从后台线程切换到主线程重新获取设备列表
     */
    private fun getDeviceListFromBackground() {
        // Posting to the main looper moves the refresh off the OkHttp thread. getDeviceList then
        // enqueues its own async call.
        Handler(Looper.getMainLooper()).post {
            // Runs on the main thread. getDeviceList does no blocking work there itself; it only
            // posts values and enqueues another call.
            getDeviceList()
        }
    }

}
