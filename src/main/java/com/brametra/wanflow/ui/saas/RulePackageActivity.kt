/*
 * Fetches a list of rule packages from a server, shows them in a RecyclerView and returns the one
 * the user taps to the caller as an activity result. onCreate builds the views and the adapter,
 * then calls getRuleList, which reads an int flag from the "wanflow_prefs" SharedPreferences to
 * choose the custom request or the official one. Both paths build their request with
 * ruleListRequest, enqueue it on an OkHttp background thread, and apply the outcome on the main
 * thread. rulePackageList is the list the adapter itself holds, so each path clears and refills it
 * before notifying the adapter. The selected package id is kept in GlobalVariables and
 * KeychainManager, while the chosen content goes to SharedPreferences under
 * "selected_rule_content".
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.data.RulePackage
import com.brametra.wanflow.databinding.ActivityRulePackageBinding
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class RulePackageActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method runs, so every later view access finds it
     * initialized.
     */
    private lateinit var binding: ActivityRulePackageBinding
    /**
     * Created in setupRecyclerView, which onCreate calls before getRuleList, so a network callback
     * that notifies the adapter never sees it uninitialized.
     */
    private lateinit var ruleAdapter: RulePackageAdapter
    /**
     * Each activity instance has its own client, so the cancelAll in onDestroy stops only calls
     * made from this screen.
     */
    private val client = OkHttpClient()
    private var isLoading = false
    /**
     * The adapter receives this same list object, so a clear or add here shows on screen only
     * after a notify call. It is changed only inside runOnUiThread blocks.
     */
    private val rulePackageList = mutableListOf<RulePackage>()

    companion object {
        private const val TAG = "RulePackageActivity"
        // These keys name the extras of the RESULT_OK intent built when a row is tapped.
        const val EXTRA_RULE_ID = "rule_id"
        const val EXTRA_RULE_NAME = "rule_name"
        const val EXTRA_RULE_CONTENT = "rule_content"

        /**
         * The app/rules/template request. Only the custom path sends the Authorization header.
         */
        fun ruleListRequest(context: Context, custom: Boolean): Request {
            // 获取设备唯一标识符
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // The POST body carries only the platform field; the user and device identity travel
            // in the headers.
            val formBody = FormBody.Builder()
                .add("platform", "android")
                .build()

            // The path is appended to the base string without a separator, so the base value must
            // end with a slash for the URL to be well formed.
            val builder = Request.Builder()
                .url("${GlobalVariables.wf_api_offical}app/rules/template")
            if (custom) builder.addHeader("Authorization", GlobalVariables.wf_token)
            // Both uuid and oid carry the same ANDROID_ID value, and lang is always CN.
            return builder
                .addHeader("uid", GlobalVariables.wf_uid)
                .addHeader("uuid", deviceId)
                .addHeader("oid", deviceId)
                .addHeader("lang", "CN")
                .post(formBody)
                .build()
        }

        /**
         * The packages of a data array, marked selected by the stored id. [contentKey] is
         * "ios_conf" on the custom path and "content_ios" on the official one.
         */
        fun parsePackages(dataArray: JSONArray, contentKey: String): List<RulePackage> {
            // 获取当前选中的规则ID
            val selectedRuleId = GlobalVariables.wf_selectRulePackageID
            Log.d(TAG, "当前选择的规则ID: $selectedRuleId")

            // A new list is returned, and processRuleDataArray copies it into rulePackageList with
            // addAll.
            val packages = mutableListOf<RulePackage>()
            // Each entry is parsed inside its own try, so one bad entry is logged and skipped
            // without losing the rest. For example, [{"id":"a"}, 5, {"id":"b"}] yields two
            // packages, because getJSONObject throws on the 5.
            for (i in 0 until dataArray.length()) {
                try {
                    val item = dataArray.getJSONObject(i)
                    // Missing fields become empty strings instead of throwing. As a result, an
                    // item with no id is marked selected when the stored id is also empty.
                    val ruleId = item.optString("id", "")
                    val ruleName = item.optString("name", "")
                    val ruleInfo = item.optString("info", "")
                    val ruleContent = item.optString(contentKey, "")

                    // 判断当前规则是否被选中
                    val isSelected = ruleId == selectedRuleId

                    // 创建规则包对象
                    val rulePackage = RulePackage(
                        rule_id = ruleId,
                        rule_name = ruleName,
                        rule_info = ruleInfo,
                        rule_content = ruleContent,
                        isSelected = isSelected
                    )

                    // 添加到列表
                    packages.add(rulePackage)
                } catch (e: Exception) {
                    Log.e(TAG, "处理规则项时出错", e)
                }
            }
            return packages
        }

        /**
         * Saves the package's name and content to SharedPreferences, as a tap on its row does.
         */
        fun storeRule(context: Context, selectedRule: RulePackage) {
            // 保存规则内容到SharedPreferences
            if (selectedRule.rule_content.isNotEmpty()) {
                // This is reached only for non-empty content. A package with empty content
                // therefore leaves the previously stored name and content in place.
                val sharedPrefs = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process see the new values.
                with(sharedPrefs.edit()) {
                    putString("selected_rule_name", selectedRule.rule_name)
                    putString("selected_rule_content", selectedRule.rule_content)
                    apply()
                }
                // lines() counts a trailing newline as one more empty line, so "a\nb" gives 2 and
                // "a\nb\n" gives 3.
                Log.d(TAG, "保存规则内容，行数: ${selectedRule.rule_content.lines().size}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set as the content view before setupRecyclerView and getRuleList
        // touch its views.
        binding = ActivityRulePackageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Back returns RESULT_CANCELED with no intent, so the caller receives no rule extras.
        binding.btnBack.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // 设置RecyclerView
        setupRecyclerView()

        // Each callback path hides this spinner again on the main thread, whether it succeeds or
        // fails.
        showLoading(true)

        // 获取规则列表数据
        getRuleList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a rule list request still pending.
        client.dispatcher.cancelAll()
    }

    /**
     * The tap handler gets a position into rulePackageList. It stores the id in memory and in
     * KeychainManager, saves the content through storeRule, and returns all three fields to the
     * caller before finishing.
     */
    private fun setupRecyclerView() {
        // 初始化适配器
        ruleAdapter = RulePackageAdapter(this, rulePackageList) { position ->
            val selectedRule = rulePackageList[position]

            // 更新选中的规则ID
            GlobalVariables.wf_selectRulePackageID = selectedRule.rule_id
            // Setting the global first lets code in this process see the new id at once, and the
            // KeychainManager entry keeps it under the same key name.
            KeychainManager.setString(this, "wf_selectRulePackageID", GlobalVariables.wf_selectRulePackageID)

            Log.d(TAG, "已选择规则: ${selectedRule.rule_name}, ID: ${selectedRule.rule_id}")
            Toast.makeText(this, "已选择规则: ${selectedRule.rule_name}", Toast.LENGTH_SHORT).show()

            // The result intent below still carries the content even when storeRule skipped saving
            // it because it was empty.
            storeRule(this, selectedRule)

            // 设置结果并返回
            val resultIntent = Intent().apply {
                putExtra(EXTRA_RULE_ID, selectedRule.rule_id)
                putExtra(EXTRA_RULE_NAME, selectedRule.rule_name)
                putExtra(EXTRA_RULE_CONTENT, selectedRule.rule_content)
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        // 设置RecyclerView
        binding.recyclerViewRules.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewRules.adapter = ruleAdapter
    }

    /**
     * A missing key reads as the default 0, which selects the custom path; any other stored value
     * selects the official one. For example, a stored 1 calls getRulePackageListOffical.
     */
    private fun getRuleList() {
        if (this@RulePackageActivity.getSharedPreferences(
                "wanflow_prefs",
                Context.MODE_PRIVATE
            ).getInt("wf_saas_rule_only", 0) == 0
        ) {
            getCustomRuleList()
        } else {
            getRulePackageListOffical()
        }
    }

    private fun getCustomRuleList() {
        // Passing custom = true makes ruleListRequest add the Authorization header.
        val request = ruleListRequest(this, custom = true)

        Log.d(TAG, "请求规则列表 - 添加请求头: uid=${GlobalVariables.wf_uid}, uuid=${request.header("uuid")}")

        // enqueue returns at once, and the callback runs later on an OkHttp dispatcher thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs callbacks on a background thread, so every view and state change is
                // posted to the main thread. A screen already left gets no dialog.
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    isLoading = false
                    showLoading(false)
                    showNetworkErrorDialog("获取规则列表失败，请检查网络连接")
                    LogUtils.writeLog("获取规则列表失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and may block, so it runs here on the OkHttp
                // callback thread, before switching to the main thread. The body can be read only
                // once.
                // A connection lost while the body is read fails as one lost before it.
                val responseText = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }

                runOnUiThread {
                    isLoading = false
                    showLoading(false)

                    if (responseText != null) {
                        try {
                            Log.d(TAG, "规则列表响应: ${responseText.take(200)}...")

                            // 解析规则数据
                            val jsonObj = JSONObject(responseText)

                            // A "data" field set to JSON null takes the not-found branch. A data
                            // value that is not an array makes getJSONArray throw into the catch
                            // below.
                            if (jsonObj.has("data") && !jsonObj.isNull("data")) {
                                val dataArray = jsonObj.getJSONArray("data")
                                processRuleDataArray(dataArray)
                            } else {
                                // 未找到规则数据
                                showErrorMessage("未找到规则数据")
                                binding.tvNoData.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            // The catch covers malformed JSON as well. The message is shown both
                            // in a toast and in tvNoData through showErrorMessage.
                            Log.e(TAG, "解析规则数据时出错", e)
                            showErrorMessage("解析规则数据时出错: ${e.message}")
                            LogUtils.writeLog("解析规则数据出错: ${e.message}", LogUtils.LogType.ERROR)
                        }
                    } else {
                        // Reached when the response has no body at all.
                        showErrorMessage("获取规则数据失败，响应为空")
                        LogUtils.writeLog("获取规则数据失败: 响应为空", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }

    private fun getRulePackageListOffical(){
        val request = ruleListRequest(this, custom = false)

        Log.d(TAG, "请求官方规则列表 - 添加请求头: uid=${GlobalVariables.wf_uid}, uuid=${request.header("uuid")}")

        // The spinner is shown here as well as in onCreate, so a retry from either dialog below
        // shows progress again.
        showLoading(true)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    isLoading = false
                    showLoading(false)
                    // Retry calls this same method again. The other button keeps the screen open
                    // and only shows the empty-state text.
                    val builder = AlertDialog.Builder(this@RulePackageActivity)
                        .setTitle("网络错误")
                        .setMessage("请检查您的网络访问")
                        .setPositiveButton("重试") { _, _ ->
                            getRulePackageListOffical()
                        }
                        .setNegativeButton("好的") { _, _ ->
                            binding.tvNoData.text = "无可用规则集"
                            binding.tvNoData.visibility = View.VISIBLE
                        }

                    val dialog = builder.create()
                    dialog.show()

                    LogUtils.writeLog("获取官方规则列表失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A connection lost while the body is read fails as one lost before it.
                val responseText = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }

                runOnUiThread {
                    isLoading = false
                    showLoading(false)

                    if (responseText != null) {
                        try {
                            val jsonObj = JSONObject(responseText)

                            // Only a status of exactly "success" continues. Any other value,
                            // including a missing field, shows a dialog with the server's msg or a
                            // default text.
                            if (jsonObj.optString("status") == "success") {
                                if (jsonObj.has("data")) {
                                    val dataArray = jsonObj.getJSONArray("data")

                                    // For a non-empty array the list is rebuilt inline here rather
                                    // than through parsePackages, because this path can also
                                    // choose a package automatically.
                                    if (dataArray.length() > 0) {
                                        // 清空现有列表
                                        rulePackageList.clear()

                                        // 填充列表
                                        for (i in 0 until dataArray.length()) {
                                            // Unlike parsePackages, a non-object entry here throws
                                            // to the outer catch, which ends the loop for all
                                            // later entries.
                                            val item = dataArray.getJSONObject(i)
                                            val id = item.optString("id", "")
                                            val name = item.optString("name", "")
                                            val info = item.optString("info", "")
                                            val contentIos = item.optString("content_ios", "")
                                            var isSelected = false

                                            // With no stored id, the first item is selected and
                                            // saved. Because the global id is set at i == 0, every
                                            // later item takes the else branch and is compared
                                            // with that id. For example, ids ["x","y"] with a
                                            // stored "" give x selected and y not.
                                            if (GlobalVariables.wf_selectRulePackageID.isEmpty() && i == 0) {
                                                GlobalVariables.wf_selectRulePackageID = id
                                                KeychainManager.setString(this@RulePackageActivity, "wf_selectRulePackageID", id)
                                                Log.d(TAG, "自动选择规则: $name")
                                                isSelected = true
                                                // Only the content is saved on this path; unlike
                                                // storeRule, no "selected_rule_name" is written.
                                                if (contentIos.isNotEmpty()) {
                                                    val sharedPrefs = this@RulePackageActivity.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                                                    with(sharedPrefs.edit()) {
                                                        putString("selected_rule_content", contentIos)
                                                        apply()
                                                    }
                                                    Log.d(TAG, "规则行数: ${contentIos.lines().size}")
                                                }
                                            }else{
                                                // An item is marked only when its id equals the
                                                // stored id. If none match, nothing is marked and
                                                // the stored content stays unchanged.
                                                isSelected = id == GlobalVariables.wf_selectRulePackageID
                                                if(isSelected){
                                                    if (contentIos.isNotEmpty()) {
                                                        Log.d(TAG, "选择规则: $name")
                                                        Log.d(TAG, "规则行数: ${contentIos.lines().size}")
                                                        val sharedPrefs = this@RulePackageActivity.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                                                        with(sharedPrefs.edit()) {
                                                            putString("selected_rule_content", contentIos)
                                                            apply()
                                                        }
                                                    }
                                                }
                                            }

                                            // 创建RulePackage对象并添加到列表
                                            val rulePackage = RulePackage(
                                                rule_id = id,
                                                rule_name = name,
                                                rule_info = info,
                                                rule_content = contentIos,
                                                isSelected = isSelected
                                            )
                                            rulePackageList.add(rulePackage)
                                        }

                                        // 通知适配器数据已更新
                                        ruleAdapter.notifyDataSetChanged()

                                        // 显示列表，隐藏提示文本
                                        binding.tvNoData.visibility = View.GONE
                                        // The list view is made visible here, once at least one
                                        // entry exists.
                                        binding.recyclerViewRules.visibility = View.VISIBLE
                                    } else {
                                        // An empty array clears the id in memory and the stored
                                        // content. The KeychainManager entry is not changed here.
                                        binding.tvNoData.text = "无可用规则集"
                                        binding.tvNoData.visibility = View.VISIBLE
                                        GlobalVariables.wf_selectRulePackageID = ""
                                        val sharedPrefs = this@RulePackageActivity.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                                        with(sharedPrefs.edit()) {
                                            putString("selected_rule_content", "")
                                            apply()
                                        }
                                    }
                                } else {
                                    // A success response with no data key changes neither the
                                    // selection nor the stored content.
                                    binding.tvNoData.text = "无可用规则集"
                                    binding.tvNoData.visibility = View.VISIBLE
                                }
                            } else {
                                // The server's msg is shown as is, and the fixed fallback text is
                                // used when the field is absent.
                                val msg = jsonObj.optString("msg", "未知错误")
                                val builder = AlertDialog.Builder(this@RulePackageActivity)
                                    .setTitle("获取规则集列表失败")
                                    .setMessage(msg)
                                    .setPositiveButton("重试") { _, _ ->
                                        getRulePackageListOffical()
                                    }
                                    .setNegativeButton("好的") { _, _ ->
                                        binding.tvNoData.text = "无可用规则集"
                                        binding.tvNoData.visibility = View.VISIBLE
                                    }

                                val dialog = builder.create()
                                dialog.show()
                            }
                        } catch (e: Exception) {
                            // This catches malformed JSON and any data value that is not an array
                            // of objects.
                            Log.e(TAG, "解析规则数据时出错", e)
                            showErrorMessage("解析规则数据时出错: ${e.message}")
                        }
                    } else {
                        showErrorMessage("获取规则数据失败，响应为空")
                    }
                }
            }
        })
    }

    /**
     * Fills the list for the custom path: it clears rulePackageList, copies in the parsed
     * packages, and sets the empty-state view to match.
     */
    private fun processRuleDataArray(dataArray: JSONArray) {
        // 清空当前数据
        rulePackageList.clear()

        // An empty array returns before parsing, leaving tvNoData with whatever text it had
        // before.
        if (dataArray.length() == 0) {
            binding.tvNoData.visibility = View.VISIBLE
            return
        }

        // On the custom path the content is read from "ios_conf". Selection comes only from the
        // stored id, and no package is chosen automatically.
        rulePackageList.addAll(parsePackages(dataArray, "ios_conf"))

        // 如果列表为空，显示无数据提示
        if (rulePackageList.isEmpty()) {
            binding.tvNoData.visibility = View.VISIBLE
        } else {
            binding.tvNoData.visibility = View.GONE
        }

        // 通知适配器数据已更新
        ruleAdapter.notifyDataSetChanged()
    }

    private fun showLoading(show: Boolean) {
        binding.progressLoading.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The message also goes into tvNoData, so it stays visible after the toast disappears.
     */
    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = message
    }

    /**
     * Retry goes through getRuleList, so the preference flag is read again and may pick the other
     * path. The other button finishes without calling setResult, so the caller gets the activity's
     * default RESULT_CANCELED.
     */
    private fun showNetworkErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.network_error))
            .setMessage(message)
            .setPositiveButton(getString(R.string.retry)) { _, _ ->
                showLoading(true)
                getRuleList()
            }
            .setNegativeButton(getString(R.string.ok)) { _, _ ->
                finish()
            }
            .show()
    }
}
