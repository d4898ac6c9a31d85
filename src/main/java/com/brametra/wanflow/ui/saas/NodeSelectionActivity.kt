/*
 * Loads the node list from the server with OkHttp, turns each JSON entry into a NodeItem shown in
 * a RecyclerView, and stores whichever node the user taps before closing. onCreate builds the list
 * and starts the request. The async callback reads the body on OkHttp's thread and hands only the
 * text to the UI thread, where parsing, error display and list updates happen.
 * processNodeDataArray refills nodesList in place, since that same list object was passed to
 * NodesAdapter, and marks the row whose id equals the stored selection. onDestroy cancels any call
 * still pending on this activity's client.
 */
package com.brametra.wanflow.ui.saas

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.databinding.ActivityNodeSelectionBinding
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.TokenExpiredHandler
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class NodeSelectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNodeSelectionBinding
    private lateinit var nodesAdapter: NodesAdapter
    /**
     * One client per activity; onDestroy cancels through its dispatcher, so only calls made by
     * this client are affected.
     */
    private val client = OkHttpClient()
    /**
     * Refilled by processNodeDataArray; adapter positions from the click callback index straight
     * into it.
     */
    private val nodesList = mutableListOf<NodeItem>()
    /**
     * NO_POSITION (-1) means no node is marked as selected.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    private var isLoading = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNodeSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 隐藏标题栏
        supportActionBar?.hide()
        
        // 设置返回按钮监听
        binding.btnBack.setOnClickListener {
            finish()
        }
        
        // 初始化RecyclerView
        setupRecyclerView()
        
        // 显示加载状态
        showLoading(true)
        
        // 获取节点列表
        getNodesList()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancels a node list request still pending.
        client.dispatcher.cancelAll()
    }
    
    private fun setupRecyclerView() {
        // The callback gets an adapter position and uses it directly as an index into nodesList.
        nodesAdapter = NodesAdapter(this, nodesList) { position ->
            // 确认选择并保存
            saveSelectedNode(nodesList[position])
            
            // 选择后关闭
            finish()
        }
        
        binding.recyclerViewNodes.apply {
            layoutManager = LinearLayoutManager(this@NodeSelectionActivity)
            adapter = nodesAdapter
        }
    }
    
    /**
     * 保存用户选择的节点信息
     */
    private fun saveSelectedNode(node: NodeItem) {
        // An exception from any store skips the remaining writes and the success toast, but writes
        // already made stay in place, so GlobalVariables can hold the new node while the persisted
        // copies still hold the old one.
        try {
            // 保存到全局变量
            GlobalVariables.wf_selectServerID = node.id
            GlobalVariables.wf_selectServerType = node.nodeType
            GlobalVariables.wf_selectServerSaasIds = node.saasIds
            
            // 更新代理类型标志
            GlobalVariables.wf_ProxyisSite = node.nodeType == "site"
            
            // 保存到 KeychainManager（持久化）
            KeychainManager.setString(this, "wf_selectServerID", node.id)
            KeychainManager.setString(this, "wf_selectServerType", node.nodeType)
            KeychainManager.setString(this, "wf_selectServerSaasIds", node.saasIds)
            
            // 同时保存到 SharedPreferences
            getSharedPreferences("wanflow_prefs", MODE_PRIVATE).edit()
                .putString("selected_node_id", node.id)
                .putString("selected_node_type", node.nodeType)
                .putString("selected_node_saas_ids", node.saasIds)
                .apply()
            
            // 记录日志
            Log.d("NodeSelection", "已选择节点: ${node.name}, ID: ${node.id}, 类型: ${node.nodeType}, SaaS IDs: ${node.saasIds}, 是否站点: ${GlobalVariables.wf_ProxyisSite}")
            
            // 显示通知
            Toast.makeText(this, "已选择节点: ${node.name}", Toast.LENGTH_SHORT).show()
            
            // 关闭当前页面
            finish()
        } catch (e: Exception) {
            Log.e("NodeSelection", "保存节点信息时出错: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "保存节点信息时出错，请重试", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun getNodesList() {
        isLoading = true
        
        // The path is appended with no separator, so the base URL must already end with "/".
        val url = "${GlobalVariables.wf_api_offical}app/node/" 
        
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", GlobalVariables.wf_token)
            .get()
            .build()
            
        // enqueue returns at once and the callbacks run on an OkHttp thread, which is why every
        // view change below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // A screen already left gets no dialog.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    isLoading = false
                    showLoading(false)
                    showNetworkErrorDialog("获取节点列表失败，请检查网络连接")
                    LogUtils.writeLog("获取节点列表失败: ${e.message}", LogUtils.LogType.ERROR)
                }
            }
            
            override fun onResponse(call: Call, response: Response) {
                // The body of a non-2xx response is never read, so it is closed before returning;
                // response.code stays readable after close.
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread {
                        isLoading = false
                        showLoading(false)
                        
                        // 使用统一的401处理
                        if (TokenExpiredHandler.isUnauthorized(response.code)) {
                            TokenExpiredHandler.handle401Error(this@NodeSelectionActivity)
                        } else {
                            showErrorMessage("服务器返回错误状态码: ${response.code}")
                            LogUtils.writeLog("服务器返回错误: HTTP ${response.code}", LogUtils.LogType.ERROR)
                        }
                    }
                    return
                }
                
                // The body is read here, on OkHttp's callback thread, because string() does
                // blocking I/O and must not run on the main thread. It consumes the body, so it is
                // read only once and the resulting text is handed to the UI block.
                // A connection lost while the body is read fails as one lost before it.
                val responseData = try { response.body?.string() } catch (e: IOException) { onFailure(call, e); return }
                
                runOnUiThread {
                    isLoading = false
                    showLoading(false)
                    
                    if (responseData == null) {
                        showErrorMessage("获取节点数据失败，响应为空")
                        LogUtils.writeLog("获取节点数据失败: 响应为空", LogUtils.LogType.ERROR)
                        return@runOnUiThread
                    }
                    
                    // 检测HTML响应 - 服务器返回错误页面而非JSON
                    if (responseData.trim().startsWith("<") || responseData.contains("<html")) {
                        showErrorMessage("服务器返回了非JSON格式数据")
                        LogUtils.writeLog("服务器返回了HTML内容而非JSON: ${responseData.take(100)}", LogUtils.LogType.ERROR)
                        // 提示认证已过期
                        showAuthExpiredHint()
                        return@runOnUiThread
                    }
                    
                    try {
                        val jsonResponse = JSONObject(responseData)
                        
                        // 同时兼容status=0和status=-1的情况
                        val status = jsonResponse.optInt("status", -1)
                        val message = jsonResponse.optString("message", "未知错误")
                        
                        if (status == 0 || status == -1 || message.contains("成功")) {
                            // 检查数据字段并处理
                            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                // data may be the array itself or an object holding a "list"
                                // array; a string, number or boolean falls to the not-found
                                // branch.
                                val dataValue = jsonResponse.get("data")
                                
                                // 检查data是数组还是对象
                                when (dataValue) {
                                    is JSONArray -> {
                                        // data直接是数组
                                        processNodeDataArray(dataValue)
                                    }
                                    is JSONObject -> {
                                        // data是对象，尝试查找list字段
                                        if (dataValue.has("list")) {
                                            // getJSONArray throws if "list" is not an array; the
                                            // outer catch reports that as a parse error.
                                            val dataArray = dataValue.getJSONArray("list")
                                            processNodeDataArray(dataArray)
                                        } else {
                                            showErrorMessage("未找到节点列表数据")
                                            binding.tvNoData.visibility = View.VISIBLE
                                        }
                                    }
                                    else -> {
                                        showErrorMessage("未找到节点列表数据")
                                        binding.tvNoData.visibility = View.VISIBLE
                                    }
                                }
                            } else {
                                showErrorMessage("未找到节点数据")
                                binding.tvNoData.visibility = View.VISIBLE
                            }
                        } else {
                            showErrorMessage("API返回错误: $message")
                            LogUtils.writeLog("API返回错误: $message", LogUtils.LogType.ERROR)
                        }
                    } catch (e: Exception) {
                        Log.e("NodeSelection", "解析节点数据时出错", e)
                        showErrorMessage("解析节点数据时出错: ${e.message}")
                        LogUtils.writeLog("解析节点数据出错: ${e.message}\n响应内容: ${responseData.take(200)}", LogUtils.LogType.ERROR)
                    }
                }
            }
        })
    }
    
    private fun processNodeDataArray(dataArray: JSONArray) {
        // Cleared first so nothing from an earlier load stays in the list; an empty array returns
        // after only showing tvNoData.
        nodesList.clear()
        
        if (dataArray.length() == 0) {
            binding.tvNoData.visibility = View.VISIBLE
            return
        }
        
        // 获取当前选中的节点ID
        val currentSelectedId = GlobalVariables.wf_selectServerID
        
        // 调试日志：记录当前选中的节点信息
        Log.d("NodeSelection", "当前选择的节点ID: $currentSelectedId")
        
        // 遍历节点数据
        for (i in 0 until dataArray.length()) {
            try {
                // getJSONObject throws for an entry that is not an object; the catch skips just
                // that entry and the loop goes on.
                val node = dataArray.getJSONObject(i)
                
                // 获取节点ID和名称
                val id = node.optString("id", "")
                val name = node.optString("name", "未命名节点")
                
                // 获取节点类型
                val nodeType = node.optString("type", "default")
                
                // 获取节点描述信息
                val remarks = node.optString("remarks", "")
                val country = node.optString("country", "")
                val expirationDate = node.optString("expiration_date", "")
                
                // 获取SaaS IDs数组
                val saasIdsArray = node.optJSONArray("saas_id")
                // Ids are read as strings, blanks are dropped and the rest are joined with commas,
                // e.g. ["3", "", 7] gives "3,7". A missing or empty array gives an empty string.
                val saasIds = if (saasIdsArray != null && saasIdsArray.length() > 0) {
                    (0 until saasIdsArray.length()).map { saasIdsArray.optString(it, "") }
                        .filter { it.isNotEmpty() }
                        .joinToString(",")
                } else {
                    ""
                }
                
                // 如果国家字段为空，使用"default"
                val displayCountry = if (country.isEmpty()) "default" else country
                
                // 简化描述内容
                val displayRemarks = if (remarks.isNotEmpty() && remarks != "null") {
                    remarks
                } else {
                    getNodeTypeDescription(nodeType)
                }
                
                // 调试日志：记录节点类型
                Log.d("NodeSelection", "节点: $name, 类型: $nodeType, 国家: $displayCountry")
                
                // Fields the server does not supply get fixed values; region and flag both carry
                // the country.
                val nodeItem = NodeItem(
                    id = id,
                    name = name,
                    status = "active",
                    serviceType = displayRemarks,
                    startDate = "",
                    endDate = expirationDate,
                    ipCount = "",
                    bandwidth = "0",
                    cpeCount = "0",
                    region = displayCountry, flag = displayCountry, // 使用国家信息
                    nodeType = nodeType, // 存储节点类型
                    saasIds = saasIds // 存储以逗号分隔的SaaS IDs
                )
                
                nodesList.add(nodeItem)
            } catch (e: Exception) {
                Log.e("NodeSelection", "处理节点项时出错", e)
                // 继续处理其他节点，不中断流程
            }
        }
        
        // 更新选中状态
        selectedPosition = RecyclerView.NO_POSITION
        // The first node whose id equals the stored selection wins. selectedPosition stays NO_POSITION when
        // no node matches.
        for (i in nodesList.indices) {
            if (nodesList[i].id == currentSelectedId) {
                selectedPosition = i
                Log.d("NodeSelection", "找到已选择的节点位置: $i")
                break
            }
        }
        
        // 更新UI
        if (nodesList.isEmpty()) {
            binding.tvNoData.visibility = View.VISIBLE
        } else {
            binding.tvNoData.visibility = View.GONE
        }
        
        // 设置Adapter的选中项
        nodesAdapter.updateSelectedPosition(selectedPosition)
        // The selected position is set before the full redraw so every row is bound with the new
        // mark.
        nodesAdapter.notifyDataSetChanged()
        
        // 确保选中项可见
        if (selectedPosition >= 0) {
            // post defers the scroll until after the pending layout for the new data has been
            // processed.
            binding.recyclerViewNodes.post {
                binding.recyclerViewNodes.scrollToPosition(selectedPosition)
            }
        }
    }
    
    private fun showLoading(show: Boolean) {
        binding.progressLoading.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * Besides the toast, the message replaces the tvNoData text, so the empty-area label shows the
     * last error.
     */
    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        binding.tvNoData.visibility = View.VISIBLE
        binding.tvNoData.text = message
    }
    
    private fun showNetworkErrorDialog(message: String) {
        // Shown only from onFailure. Retry shows the spinner again and repeats the whole request;
        // cancel closes the screen.
        AlertDialog.Builder(this)
            .setTitle("网络错误")
            .setMessage(message)
            .setPositiveButton("重试") { _, _ ->
                // 重试获取节点列表
                showLoading(true)
                getNodesList()
            }
            .setNegativeButton("取消") { _, _ ->
                finish()
            }
            .show()
    }
    
    /**
     * 提示认证已过期，建议用户重新登录
     */
    private fun showAuthExpiredHint() {
        Toast.makeText(this, "认证已过期，请重新登录", Toast.LENGTH_LONG).show()
        LogUtils.writeLog("认证已过期，建议重新登录", LogUtils.LogType.WARNING)
    }
    
    private fun getNodeTypeDescription(nodeType: String): String {
        // Matching is case-insensitive, e.g. "SITE" gives "站点" and "ss-direct" gives "附加"; any
        // type not listed gives "SaaS服务". The result is used only when a node has no usable
        // remarks.
        return when (nodeType.lowercase()) {
            "site" -> "站点"
            "ss" -> "附加"
            "socks5" -> "附加"
            "http" -> "附加"
            "socks5-direct", "ss-direct" -> "附加"
            "default" -> "系统"
            else -> "SaaS服务"
        }
    }
}
