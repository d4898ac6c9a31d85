/*
 * Holds the home screen's dashboard state as LiveData and fills it from two authenticated GET
 * requests whose base URL, token and role come from GlobalVariables. refreshData and setTimePeriod
 * run on the main thread. They start requests only when a token is present and the role equals
 * "admin". Both requests go through one shared OkHttpClient with enqueue, so their callbacks run
 * off the main thread and publish with postValue. Each callback clears its own loading flag before
 * looking at the response.
 */
package com.brametra.wanflow.ui.home

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.LogUtils
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class HomeViewModel : ViewModel() {

    /**
     * Shows GlobalVariables.wf_company after a logged-in refresh and the fixed placeholder text
     * otherwise.
     */
    private val _companyName = MutableLiveData<String>()
    val companyName: LiveData<String> = _companyName

    private val _saasServiceCount = MutableLiveData<String>()
    val saasServiceCount: LiveData<String> = _saasServiceCount

    private val _cpeDeviceCount = MutableLiveData<String>()
    val cpeDeviceCount: LiveData<String> = _cpeDeviceCount

    private val _userCount = MutableLiveData<String>()
    val userCount: LiveData<String> = _userCount

    private val _bandwidthCount = MutableLiveData<String>()
    val bandwidthCount: LiveData<String> = _bandwidthCount

    private val _serviceDataLoading = MutableLiveData<Boolean>()
    val serviceDataLoading: LiveData<Boolean> = _serviceDataLoading

    private val _chartData = MutableLiveData<List<BarData>>()
    val chartData: LiveData<List<BarData>> = _chartData

    private val _chartDataLoading = MutableLiveData<Boolean>()
    val chartDataLoading: LiveData<Boolean> = _chartDataLoading

    private val _selectedTimePeriod = MutableLiveData<Int>() // 0: 1天, 1: 1周, 2: 1个月
    val selectedTimePeriod: LiveData<Int> = _selectedTimePeriod

    private val _isLoggedIn = MutableLiveData<Boolean>()
    /**
     * Exposed as a function and written only by isUserLoggedIn, so it holds no value until
     * refreshData runs, or setTimePeriod runs with a new period.
     */
    fun isLoggedIn(): LiveData<Boolean> = _isLoggedIn

    /**
     * One client is shared by the service request and the chart request.
     */
    private val client = OkHttpClient()
    private var isChartLoaded = false  // 流量图表加载标志

    init {
        // 初始化默认数值
        _companyName.value = "请登录"
        // Counts start at "0" so the cards show numbers before any response arrives.
        _saasServiceCount.value = "0"
        _cpeDeviceCount.value = "0"
        _userCount.value = "0"
        _bandwidthCount.value = "0"
        _selectedTimePeriod.value = 0 // 默认选择小时
        _serviceDataLoading.value = false
        _chartDataLoading.value = false

        // 默认的空图表数据
        _chartData.value = listOf(BarData(0f, "0"), BarData(0f, "1"))
    }

    // 刷新数据
    fun refreshData() {
        // Any non-empty token counts as logged in. The role check then decides whether requests go
        // out, so non-admin users get the company name but keep the default counts and chart.
        if (isUserLoggedIn()) {
            // 更新公司名称
            _companyName.value = GlobalVariables.wf_company

            // 获取服务数据 (仅管理员可见)
            if (GlobalVariables.wf_roles == "admin") {
                // Both requests start together and finish independently; neither waits for the
                // other.
                getUserInfoDataOffical()

                // 获取用户流量数据 (仅管理员可见)
                getUserTrafficDataOffical()
            }
        } else {
            // Only the name is reset here; counts and chart keep whatever they last showed.
            _companyName.value = "请登录"
        }
    }

    // 检查用户是否已登录
    private fun isUserLoggedIn(): Boolean {
        val isLoggedIn = GlobalVariables.wf_token.isNotEmpty()
        // Publishing with setValue ties every caller of this check to the main thread.
        _isLoggedIn.value = isLoggedIn
        return isLoggedIn
    }

    // 设置时间范围并刷新图表
    fun setTimePeriod(period: Int) {
        // Choosing the current period again sends no duplicate request. A new period is stored
        // even for non-admin users, who then get no chart request.
        if (_selectedTimePeriod.value != period) {
            _selectedTimePeriod.value = period

            // 仅当用户已登录且为管理员时才获取图表数据
            if (isUserLoggedIn() && GlobalVariables.wf_roles == "admin") {
                getUserTrafficDataOffical()
            }
        }
    }

    // 获取用户服务数据
    private fun getUserInfoDataOffical() {
        // Set with value, so this method must be called on the main thread; the callbacks clear
        // the flag with postValue from OkHttp's worker thread.
        _serviceDataLoading.value = true
        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "info/dashboard/")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("HomeViewModel", "获取服务数据失败", e)
                _serviceDataLoading.postValue(false)
            }

            override fun onResponse(call: Call, response: Response) {
                // Cleared before status and body are checked, so loading ends even for an error
                // code or an unparseable body.
                _serviceDataLoading.postValue(false)

                if (!response.isSuccessful) {
                    Log.e("HomeViewModel", "获取服务数据返回错误：${response.code}")
                    // Closed explicitly because the body is never read on this path.
                    response.close()
                    return
                }

                // The whole body is read into one string; a null body ends the callback with
                // nothing updated.
                val responseData = response.body?.string()
                if (responseData != null) {
                    try {
                        // 打印完整的响应JSON内容，便于调试
                        Log.d("WanFlow", "HomeViewModel getUserInfoDataOffical 响应内容: ${responseData}")
                        val jsonObj = JSONObject(responseData)

                        // Only a "success" status with a data object updates the counts; any other
                        // shape leaves them as they were.
                        if (jsonObj.optString("status") == "success") {
                            val data = jsonObj.optJSONObject("data")
                            if (data != null) {
                                // 更新UI数据
                                _bandwidthCount.postValue(data.optString("bandwidth_count", "0"))
                                _userCount.postValue(data.optString("user_count", "0"))
                                _cpeDeviceCount.postValue(data.optString("cpe_count", "0"))
                                // The SaaS service count is taken from the order_count key.
                                _saasServiceCount.postValue(data.optString("order_count", "0"))

                                LogUtils.writeLog("获取服务数据成功", LogUtils.LogType.INFO)
                            }
                        } else {
                            Log.e("HomeViewModel", "获取服务数据状态错误：${jsonObj.optString("status")}")
                        }
                    } catch (e: Exception) {
                        // Malformed JSON lands here and leaves all four counts unchanged.
                        Log.e("HomeViewModel", "解析服务数据失败", e)
                    }
                }
            }
        })
    }

    // 获取用户流量数据
    private fun getUserTrafficDataOffical() {
        _chartDataLoading.value = true
        val selectedPeriod = _selectedTimePeriod.value
        // 根据选择的时间范围准备不同的请求参数
        val period = when(_selectedTimePeriod.value) {
            // A null or unknown period falls back to 1day, so a value of 5 also requests 1day.
            0 -> "1day" // 小时数据
            1 -> "1week" // 天数据
            2 -> "1month"
            else -> "1day"
        }

        // The period travels as a query parameter; period 1, for example, requests
        // ...app-network-stats?period=1week.
        val request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "Saas/app-network-stats?period=${period}")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("HomeViewModel", "获取流量数据失败", e)
                _chartDataLoading.postValue(false)
            }

            override fun onResponse(call: Call, response: Response) {
                _chartDataLoading.postValue(false) // 在回调开始就设置加载结束

                if (!response.isSuccessful) {
                    Log.e("HomeViewModel", "获取流量数据返回错误：${response.code}")
                    response.close()
                    return
                }

                val responseData = response.body?.string()
                if (responseData != null) {
                    try {
                        val jsonObj = JSONObject(responseData)
                        // optJSONArray gives null when data is missing or is not an array.
                        val dataArray = jsonObj.optJSONArray("data")

                        // A missing or empty array leaves the previous chart in place, and so does the
                        // answer for a period no longer selected.
                        if (dataArray != null && dataArray.length() > 0 && selectedPeriod == _selectedTimePeriod.value) {
                            isChartLoaded = true

                            // A fresh list is built each time, so a successful answer replaces the
                            // chart rather than appending to it.
                            val newChartData = mutableListOf<BarData>()

                            // 遍历数组，提取上传和下载流量数据并计算最大值
                            for (i in 0 until dataArray.length()) {
                                // A non-object entry makes getJSONObject throw, and the catch
                                // below then drops the whole batch.
                                val item = dataArray.getJSONObject(i)
                                // Missing speeds count as 0.0. A point with upload 250000 and
                                // download 500000 keeps the larger value and plots 500000 / 125000
                                // = 4.0.
                                val uploadSpeed = item.optDouble("total_upload_speed", 0.0)
                                val downloadSpeed = item.optDouble("total_download_speed", 0.0)

                                // 取上传和下载流量的最大值
                                val maxSpeed = maxOf(uploadSpeed, downloadSpeed)

                                // 获取并格式化时间标签
                                val timePoint = item.optString("time_point")
                                // A missing or differently shaped time_point makes parse throw,
                                // ending the loop in the catch and keeping the previous chart.
                                val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timePoint)

                                // The day view labels bars by hour, so 14:05:00 gives "14"; week,
                                // month and any other period use the MM-dd form.
                                val label = when(_selectedTimePeriod.value) {
                                    0 -> date?.let { SimpleDateFormat("HH", Locale.getDefault()).format(it) } ?: ""
                                    else -> date?.let { SimpleDateFormat("MM-dd", Locale.getDefault()).format(it) } ?: ""
                                }

                                // 按 125000 换算单位
                                maxSpeed.let { newChartData.add(BarData((it / 125000).toFloat(), label)) }
                            }

                            // 更新图表数据
                            _chartData.postValue(newChartData)
                            LogUtils.writeLog("获取流量数据成功", LogUtils.LogType.INFO)
                        }
                    } catch (e: Exception) {
                        Log.e("HomeViewModel", "解析流量数据失败", e)
                    }
                }
            }
        })
    }
}
