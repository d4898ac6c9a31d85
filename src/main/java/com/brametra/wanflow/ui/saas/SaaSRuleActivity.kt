/*
 * Lists SaaS rules fetched from the server and lets the user switch each one on or off, keeping
 * the switched-off ids in shared preferences. The rule list and the pipe-joined string of
 * unselected ids live in the companion object, so they outlast the activity, and a reopened screen
 * reuses a non-empty list without fetching. onCreate loads the saved ids first. It then either
 * fetches the list, which fillRuleList turns into items ticked according to those ids, or shows
 * the cached list. Each switch change rewrites the id string and saves it at once.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.databinding.ActivitySaasRuleBinding
import com.brametra.wanflow.utils.LogUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * SaaS规则设置页面
 */
class SaaSRuleActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySaasRuleBinding
    private lateinit var adapter: SaaSRuleAdapter
    private var isLoading = false
    
    /**
     * One client per activity instance; each fetch enqueues a call on it.
     */
    private val client = OkHttpClient()
    
    /**
     * State here is shared by every instance of the activity for the life of the process.
     */
    companion object {
        private const val TAG = "SaaSRuleActivity"
        
        // 保存规则列表（静态变量）
        val saasRuleList = mutableListOf<SaaSRuleItem>()
        
        // 保存未选择的规则ID (分享偏好设置)
        var unselectedRuleIds = ""

        /**
         * The app/proxy/rule request.
         */
        fun ruleListRequest(): Request = Request.Builder()
            .url(GlobalVariables.wf_api_offical + "app/proxy/rule")
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()

        /**
         * Replaces saasRuleList with the rules of a data array, ticked unless unselectedRuleIds
         * holds their id.
         */
        fun fillRuleList(dataArray: JSONArray) {
            // The list is emptied first, so a refetch replaces the old rules instead of appending
            // to them.
            saasRuleList.clear()
            for (i in 0 until dataArray.length()) {
                // A failure on one element is logged and skipped, and the remaining elements are
                // still added.
                try {
                    val ruleObj = dataArray.getJSONObject(i)
                
                    // Missing fields fall back to empty strings, with rule_black defaulting to 0
                    // and visible to 1.
                    val ruleId = ruleObj.optString("rule_id", "")
                    val ruleName = ruleObj.optString("rule_name", "")
                    val categoryName = ruleObj.optString("category_name", "")
                    val ruleInfo = ruleObj.optString("rule_info", "")
                    val ruleBlack = ruleObj.optInt("rule_black", 0)
                    val ruleDns = ruleObj.optString("rule_dns", "")
                    val ruleImage = ruleObj.optString("rule_image", "")
                    val cidrContent = ruleObj.optString("cidr_content", "")
                    val domainContent = ruleObj.optString("domain_content", "")
                    val visible = ruleObj.optInt("visible", 1)
                
                    // 判断是否选择 - 根据未选择列表确定
                    val isSelected = !unselectedRuleIds.split("|").contains(ruleId)
                
                    // With unselectedRuleIds set to 3|7, a rule with id 7 is built unticked and a
                    // rule with id 5 is built ticked.
                    val rule = SaaSRuleItem(
                        ruleId = ruleId,
                        ruleName = ruleName,
                        categoryName = categoryName,
                        ruleInfo = ruleInfo,
                        ruleBlack = ruleBlack,
                        ruleDns = ruleDns,
                        ruleImage = ruleImage,
                        cidrContent = cidrContent,
                        domainContent = domainContent,
                        visible = visible,
                        isSelected = isSelected
                    )
                
                    saasRuleList.add(rule)
                } catch (e: Exception) {
                    Log.e(TAG, "处理规则项时出错", e)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySaasRuleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 隐藏标题栏
        supportActionBar?.hide()

        // 设置返回按钮点击事件
        binding.btnBack.setOnClickListener {
            // 保存未选择的规则ID
            val prefs = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
            // Saves the ids again on leaving, although handleRuleSelection has already saved them
            // on each change.
            prefs.edit().putString("unselectedSaaSRules", unselectedRuleIds).apply()
            finish()
        }

        // 从SharedPreferences加载已保存的未选择规则ID
        val prefs = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // Loaded before any list is built, so fillRuleList ticks rules according to the saved
        // choices.
        unselectedRuleIds = prefs.getString("unselectedSaaSRules", "") ?: ""
        Log.d(TAG, "加载已保存的未选择规则ID: $unselectedRuleIds")

        // 设置RecyclerView
        setupRecyclerView()

        // 显示加载动画
        showLoading(true)

        // 检查是否已加载规则列表
        if (saasRuleList.isEmpty()) {
            // 获取规则列表数据
            fetchSaaSRuleList()
        } else {
            // 更新UI
            updateUI()
        }
    }
    
    /**
     * 设置RecyclerView及其适配器
     */
    private fun setupRecyclerView() {
        // The adapter receives the shared list itself, so refilling that list and calling
        // notifyDataSetChanged later updates the rows.
        adapter = SaaSRuleAdapter(this, saasRuleList) { ruleItem, isChecked ->
            handleRuleSelection(ruleItem, isChecked)
        }
        
        binding.recyclerViewRules.apply {
            layoutManager = LinearLayoutManager(this@SaaSRuleActivity)
            adapter = this@SaaSRuleActivity.adapter
            setHasFixedSize(true)
        }
    }
    
    /**
     * 处理规则选择状态变更
     */
    private fun handleRuleSelection(ruleItem: SaaSRuleItem, isChecked: Boolean) {
        val ruleId = ruleItem.ruleId
        
        if (isChecked) {
            // 从未选择列表中移除(如果存在)
            if (unselectedRuleIds.contains(ruleId)) {
                // Removes the id by exact match on the split pieces; for a checked rule b, a|b|c
                // becomes a|c.
                val ids = unselectedRuleIds.split("|")
                unselectedRuleIds = ids.filter { it != ruleId }.joinToString("|").trim('|')
            }
        } else {
            // 添加到未选择列表中
            if (!unselectedRuleIds.split("|").contains(ruleId)) {
                // Appends with a separator unless the string is empty, and an id already present
                // is not added twice; unticking d on a|c gives a|c|d.
                unselectedRuleIds = if (unselectedRuleIds.isEmpty()) {
                    ruleId
                } else {
                    "$unselectedRuleIds|$ruleId"
                }
            }
        }
        
        // 每次规则状态变化时保存到SharedPreferences
        val prefs = getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
        // Saved on every change, so a choice is kept even if the screen is left without the back
        // button.
        prefs.edit().putString("unselectedSaaSRules", unselectedRuleIds).apply()
        
        Log.d(TAG, "规则ID: $ruleId, 开关状态: $isChecked")
        Log.d(TAG, "未选择的规则ID: $unselectedRuleIds")
    }
    
    /**
     * 获取SaaS规则列表
     */
    private fun fetchSaaSRuleList() {
        isLoading = true

        val request = ruleListRequest()

        // OkHttp runs these callbacks on a background thread, so all view work inside them is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    isLoading = false
                    showLoading(false)
                    showErrorMessage("获取规则列表失败，请检查网络连接")
                    LogUtils.writeLog("获取规则列表失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the background thread, and can only be consumed once.
                // A connection lost while the body is read fails as one lost before it.
                val responseData = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }

                runOnUiThread {
                    isLoading = false
                    showLoading(false)

                    if (responseData != null) {
                        try {
                            val json = JSONObject(responseData)
                            // A missing or null data field counts as no rules. A data value that
                            // is not an array throws and lands in the catch below.
                            if (json.has("data") && !json.isNull("data")) {
                                val dataArray = json.getJSONArray("data")
                                processRuleDataArray(dataArray)
                            } else {
                                showErrorMessage("未找到规则数据")
                                binding.tvNoData.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析规则数据时出错", e)
                            showErrorMessage("解析规则数据时出错: ${e.message}")
                            LogUtils.writeLog("解析规则数据出错: ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        // A null body gets the same toast and label treatment as the other errors.
                        showErrorMessage("获取规则数据失败，响应为空")
                        LogUtils.writeLog("获取规则数据失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }
    
    /**
     * 处理规则数据数组
     */
    private fun processRuleDataArray(dataArray: JSONArray) {
        // The list is refilled before the length check, so an empty array also leaves the shared
        // list empty.
        fillRuleList(dataArray)
        
        if (dataArray.length() == 0) {
            binding.tvNoData.visibility = View.VISIBLE
            return
        }
        
        updateUI()
    }
    
    /**
     * 更新UI
     */
    private fun updateUI() {
        // runOnUiThread runs the block at once when already on the main thread, as from onCreate
        // and the fetch callback, and posts it otherwise.
        runOnUiThread {
            showLoading(false)
            if (saasRuleList.isEmpty()) {
                binding.tvNoData.visibility = View.VISIBLE
                binding.recyclerViewRules.visibility = View.GONE
            } else {
                binding.tvNoData.visibility = View.GONE
                binding.recyclerViewRules.visibility = View.VISIBLE
                // Rebinds every row, because the whole list may have been replaced.
                adapter.notifyDataSetChanged()
            }
        }
    }
    
    /**
     * 显示加载动画
     */
    private fun showLoading(show: Boolean) {
        binding.progressLoading.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * 显示错误信息
     */
    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        // The no-data label doubles as the error display, so after an error it stays visible and
        // shows the message.
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = message
    }
}
