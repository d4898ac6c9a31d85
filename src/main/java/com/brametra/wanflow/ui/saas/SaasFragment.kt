/*
 * Drives the SaaS acceleration screen. The switch and buttons call startAcceleration and
 * stopAcceleration, and a start runs as a chain in which each step calls the next from its success
 * callback. Any failure in that chain ends in resetStartState. SaasViewModel is shared with the
 * activity and owns the running flag and the status text; the fragment observes both to set its
 * controls. While the fragment is resumed, a handler tick reads traffic and core statistics once a
 * second. The fragment's own state is isStarting, which blocks a second start while checks run,
 * and isUpdatingSwitch, which keeps switch changes made from code from looping back into start or
 * stop.
 */
package com.brametra.wanflow.ui.saas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentSaasBinding
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.utils.FaceVerifyFlow
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.SingBoxTrafficMonitor.Companion.formatBytes
import com.brametra.wanflow.utils.SingBoxTrafficMonitor.Companion.formatSpeed
import com.bumptech.glide.Glide

/**
 * SaaS加速页面：启动/停止/重载 VPN，显示节点、规则、流量和内核状态
 *
 * Start order: selected node → face verification → VPN consent → device check → node info →
 * rules not yet loaded → SaasViewModel.startService. Every request callback arrives on an OkHttp
 * thread and is posted to the main thread before touching views.
 */
class SaasFragment : Fragment() {

    /**
     * Both request codes are matched in onActivityResult, but only after FaceVerifyFlow has had
     * the first chance to claim the result.
     */
    companion object {
        private const val TAG = "SaasFragment"
        private const val REQUEST_VPN_PERMISSION = 9801
        private const val REQUEST_RULE_PACKAGE = 9802
        // 流量和内核状态刷新间隔（毫秒）
        private const val UPDATE_INTERVAL = 1000L
    }

    private var _binding: FragmentSaasBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Set in onCreateView. Any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var saasViewModel: SaasViewModel

    /**
     * Bound to the main looper, so everything posted here, the callbacks and the refresh tick
     * alike, may touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // True while the checks before startService are running, so a second tap does not start twice.
    private var isStarting = false

    // Set while the switch is changed from code, so its listener ignores that change.
    private var isUpdatingSwitch = false

    /**
     * Reposts itself after each run, giving one update per second. onResume removes any pending
     * copy before posting, so two chains never run at once.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            // Once the view is gone the chain ends for good, because this run returns without
            // reposting.
            if (_binding == null) return
            updateTrafficInfo()
            updateSingBoxInfo()
            mainHandler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    /**
     * A user toggle maps straight onto start or stop. Changes made through setSwitchChecked return
     * early, because isUpdatingSwitch is set for their duration.
     */
    private val switchListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (isUpdatingSwitch) return@OnCheckedChangeListener
        if (isChecked) {
            startAcceleration()
        } else {
            stopAcceleration()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // SaasViewModel is an AndroidViewModel and registers a permanent VpnStateManager observer,
        // so one instance is kept per activity instead of one per page switch.
        val activity = requireActivity()
        // AndroidViewModelFactory is used because an AndroidViewModel needs the Application for
        // its constructor.
        saasViewModel = ViewModelProvider(
            activity,
            ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
        ).get(SaasViewModel::class.java)

        // attachToParent is false because the fragment manager adds the returned view to container
        // itself.
        _binding = FragmentSaasBinding.inflate(inflater, container, false)
        val root: View = binding.root

        setupClickListeners()
        // The observers use viewLifecycleOwner, so they stop with the view even though the
        // ViewModel lives on.
        setupObservers()

        // When another core is in use, the text is left empty.
        binding.textArchInfo.text = if (saasViewModel.isSingBoxCore()) "内核: sing-box" else ""

        return root
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so a node or rule picked in another activity shows when the
        // user comes back.
        updateServerInfo()
        updateRuleInfo()
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    override fun onPause() {
        super.onPause()
        // No ticks run while paused. onResume starts them again.
        mainHandler.removeCallbacks(updateRunnable)
    }

    private fun setupClickListeners() {
        binding.switchService.setOnCheckedChangeListener(switchListener)

        binding.buttonStart.setOnClickListener {
            startAcceleration()
        }

        binding.buttonStop.setOnClickListener {
            stopAcceleration()
        }

        binding.buttonReload.setOnClickListener {
            // Reload acts only while running. Otherwise a toast is shown and nothing is reloaded.
            if (saasViewModel.isRunning.value == true) {
                LogUtils.writeLog("用户重新加载配置", LogUtils.LogType.INFO)
                saasViewModel.reloadConfig()
            } else {
                Toast.makeText(requireContext(), "服务未启动", Toast.LENGTH_SHORT).show()
            }
        }

        // 选择节点
        binding.cardServerInfo.setOnClickListener {
            startActivity(Intent(requireContext(), NodeSelectionActivity::class.java))
        }

        // 选择规则
        binding.cardServiceRule.setOnClickListener {
            // With the flag at 1, the rule screen opens without a result. Any other value opens
            // RulePackageActivity, whose result comes back under REQUEST_RULE_PACKAGE.
            if (GlobalVariables.wf_saas_rule_only == 1) {
                startActivity(Intent(requireContext(), SaaSRuleActivity::class.java))
            } else {
                startActivityForResult(
                    Intent(requireContext(), RulePackageActivity::class.java),
                    REQUEST_RULE_PACKAGE
                )
            }
        }
    }

    private fun setupObservers() {
        // A null value counts as not running.
        saasViewModel.isRunning.observe(viewLifecycleOwner) { isRunning ->
            updateControlsState(isRunning == true)
        }

        saasViewModel.status.observe(viewLifecycleOwner) { status ->
            binding.textStatus.text = status
        }
    }

    /**
     * Puts the switch, the buttons and the connection text in line with the running flag.
     */
    private fun updateControlsState(isRunning: Boolean) {
        setSwitchChecked(isRunning)
        // Start stays disabled during the checks, even though the service is not running yet.
        binding.buttonStart.isEnabled = !isRunning && !isStarting
        binding.buttonStop.isEnabled = isRunning
        binding.buttonReload.isEnabled = isRunning

        // Without a context, the connection text and the statistics are left as they are.
        val context = context ?: return
        if (isRunning) {
            binding.tvConnectionStatus.text = getString(R.string.connected)
            binding.tvConnectionStatus.setTextColor(ContextCompat.getColor(context, R.color.connected_green))
        } else {
            binding.tvConnectionStatus.text = getString(R.string.not_connected)
            binding.tvConnectionStatus.setTextColor(ContextCompat.getColor(context, R.color.disconnected_gray))
        }

        // When stopped, the placeholder statistics are written at once instead of waiting for the
        // next tick.
        if (!isRunning) {
            updateTrafficInfo()
            updateSingBoxInfo()
        }
    }

    private fun setSwitchChecked(checked: Boolean) {
        // Returning early when nothing changes avoids a listener call. The flag is set only around
        // a real change.
        if (binding.switchService.isChecked == checked) return
        isUpdatingSwitch = true
        binding.switchService.isChecked = checked
        isUpdatingSwitch = false
    }

    /**
     * Shows the real state again after a start was cancelled or failed.
     */
    private fun resetStartState() {
        // Cleared before the binding check, so a new start can be tried even after the view was
        // destroyed.
        isStarting = false
        if (_binding == null) return
        showLoading(false)
        updateControlsState(saasViewModel.isRunning.value == true)
    }

    // ---------------------------------------------------------------- 启动流程

    private fun startAcceleration() {
        // The switch listener and buttonStart both end up here. In this branch the value passed to
        // setSwitchChecked is always true, so the switch ends up on.
        if (saasViewModel.isRunning.value == true || isStarting) {
            // Already running or starting: only the switch is put back.
            setSwitchChecked(saasViewModel.isRunning.value == true || isStarting)
            return
        }

        // An empty id means no node was chosen, neither in memory nor in the Keychain.
        val serverId = getSelectedServerId()
        if (serverId.isEmpty()) {
            Toast.makeText(requireContext(), "请先选择节点", Toast.LENGTH_SHORT).show()
            resetStartState()
            return
        }

        // 未实名认证：弹窗引导认证，本次加速取消
        if (!GlobalVariables.wf_face_verified) {
            // The callback also resets the state. A second reset does no harm, because
            // resetStartState only reads the current running flag.
            FaceVerifyFlow.checkOnSaas(this) {
                resetStartState()
            }
            // checkOnSaas shows its dialog asynchronously; the switch goes back right away.
            resetStartState()
            return
        }

        // Set only after the quick checks, so their early returns never leave the flag on.
        isStarting = true
        binding.buttonStart.isEnabled = false

        // 检查VPN授权
        val prepareIntent = saasViewModel.prepareVpnService()
        // A non-null Intent means the system consent screen must be shown first. The flow then
        // resumes in onActivityResult, which calls checkDeviceAndStart on RESULT_OK.
        if (prepareIntent != null) {
            Log.i(TAG, "请求VPN授权")
            try {
                startActivityForResult(prepareIntent, REQUEST_VPN_PERMISSION)
            } catch (e: Exception) {
                Log.e(TAG, "无法请求VPN授权", e)
                Toast.makeText(requireContext(), "无法请求VPN授权: ${e.message}", Toast.LENGTH_SHORT).show()
                // If the consent screen cannot launch, no result will arrive, so the start state
                // is cleared here.
                resetStartState()
            }
            return
        }

        checkDeviceAndStart()
    }

    private fun checkDeviceAndStart() {
        showLoading(true, "正在检查设备...")
        // Each step below starts from the previous step's success callback, so steps never
        // overlap. Every error goes to startFailed.
        saasViewModel.checkAppDevice(object : SaasViewModel.DeviceCheckCallback {
            override fun onSuccess(isAllowed: Boolean, message: String) {
                mainHandler.post {
                    // If the view is gone, the chain stops and only isStarting is cleared. No
                    // dialog is shown and the service is not started.
                    if (_binding == null) {
                        isStarting = false
                        return@post
                    }
                    if (isAllowed) {
                        // Runs on the main thread, so the next request is also sent from there.
                        fetchNodeAndStart()
                    } else {
                        LogUtils.writeLog("设备检查未通过: $message", LogUtils.LogType.WARNING)
                        resetStartState()
                        // Shown after resetStartState, so the dialog appears over the restored
                        // controls.
                        showMessageDialog(message)
                    }
                }
            }

            override fun onError(message: String) {
                startFailed("设备检查失败", message)
            }
        })
    }

    private fun fetchNodeAndStart() {
        // Read again rather than passed along, so a node changed during the device check is the
        // one fetched.
        val serverId = getSelectedServerId()
        showLoading(true, "正在获取节点信息...")
        saasViewModel.fetchNodeInfo(serverId, object : SaasViewModel.NodeInfoCallback {
            override fun onSuccess(nodeInfo: NodeInfo) {
                mainHandler.post {
                    if (_binding == null) {
                        isStarting = false
                        return@post
                    }
                    // The freshly fetched node replaces any cached one that onResume showed.
                    showNodeInfo(nodeInfo)
                    Log.i(TAG, "节点信息获取成功，启动服务: ${nodeInfo.name}")
                    loadRulesAndStart()
                }
            }

            override fun onError(message: String) {
                startFailed("获取节点信息失败", message)
            }
        })
    }

    private fun loadRulesAndStart() {
        showLoading(true, "正在加载规则...")
        saasViewModel.loadRules(object : SaasViewModel.RulesCallback {
            override fun onSuccess(ruleName: String) {
                mainHandler.post {
                    // Cleared before the binding check, so the start no longer counts as in
                    // progress even when the view is gone. In that case startService is not
                    // called.
                    isStarting = false
                    if (_binding == null) return@post
                    showLoading(false)
                    // An empty name keeps the text that updateRuleInfo set.
                    if (ruleName.isNotEmpty()) {
                        binding.tvRuleCount.text = ruleName
                    }
                    // The controls are set right after from the current flag, and the isRunning
                    // observer sets them again whenever the flag changes.
                    saasViewModel.startService()
                    updateControlsState(saasViewModel.isRunning.value == true)
                }
            }

            override fun onError(message: String) {
                startFailed("获取规则列表失败", message)
            }
        })
    }

    /**
     * Reports a failed call of the start on the main thread and shows the real state again.
     */
    private fun startFailed(what: String, message: String) {
        // The log line is written even if the view is gone; only the dialog needs the binding.
        mainHandler.post {
            LogUtils.writeLog("$what: $message", LogUtils.LogType.ERROR)
            resetStartState()
            if (_binding != null) showMessageDialog(message)
        }
    }

    private fun stopAcceleration() {
        // If the switch is turned off while checks run, isStarting is true and the switch snaps
        // back on. Otherwise it stays off.
        if (saasViewModel.isRunning.value != true) {
            setSwitchChecked(isStarting)
            return
        }
        // The switch and buttons change only when the isRunning observer sees the new value.
        saasViewModel.stopService()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 实名认证结果
        if (FaceVerifyFlow.handleActivityResult(requireContext(), requestCode, resultCode, data)) {
            // FaceVerifyFlow sees the result first. When it claims the result, the request codes
            // below are not checked.
            return
        }

        when (requestCode) {
            REQUEST_VPN_PERMISSION -> {
                // isStarting is still set from startAcceleration, so the chain goes on with the
                // device check.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "VPN授权成功")
                    checkDeviceAndStart()
                } else {
                    Log.w(TAG, "用户拒绝VPN授权")
                    Toast.makeText(requireContext(), "需要VPN授权才能启动加速服务", Toast.LENGTH_SHORT).show()
                    resetStartState()
                }
            }
            REQUEST_RULE_PACKAGE -> {
                // A cancelled picker or a missing Intent leaves the current rule text unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val ruleName = data.getStringExtra(RulePackageActivity.EXTRA_RULE_NAME) ?: ""
                    val ruleId = data.getStringExtra(RulePackageActivity.EXTRA_RULE_ID) ?: ""
                    Log.d(TAG, "已选择规则包: $ruleName ($ruleId)")
                    if (ruleName.isNotEmpty()) {
                        binding.tvRuleCount.text = ruleName
                    }
                    // While running, the new rule takes effect only after a reload. This branch
                    // just tells the user so.
                    if (saasViewModel.isRunning.value == true) {
                        Toast.makeText(requireContext(), "规则已更改，重新加载配置后生效", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- 节点与规则

    /**
     * The node chosen in NodeSelectionActivity: GlobalVariables first, then its Keychain copy.
     */
    private fun getSelectedServerId(): String {
        // Falls back to the Keychain copy only when the in-memory id is empty. A non-empty copy is
        // cached back, so later calls skip the lookup.
        if (GlobalVariables.wf_selectServerID.isEmpty()) {
            // With no context this returns empty, which callers treat as no node selected.
            val context = context ?: return ""
            val storedId = KeychainManager.getString(context, "wf_selectServerID", "")
            if (storedId.isNotEmpty()) {
                GlobalVariables.wf_selectServerID = storedId
            }
        }
        return GlobalVariables.wf_selectServerID
    }

    private fun updateServerInfo() {
        val serverId = getSelectedServerId()
        if (serverId.isEmpty()) {
            binding.tvServerName.text = "请选择节点"
            binding.tvServerLocation.text = ""
            binding.tvExpiryDate.text = "--"
            binding.ivFlag.setImageResource(R.drawable.default_flag)
            return
        }

        // Reuses the node cached in GlobalVariables when its id matches, so no request is sent.
        val nodeInfo = GlobalVariables.currentNodeInfo
        if (nodeInfo != null && nodeInfo.id == serverId) {
            showNodeInfo(nodeInfo)
            return
        }

        // 节点已更换，获取新节点详情
        binding.tvServerName.text = getString(R.string.loading)
        // This fetch is separate from a start and does not touch isStarting. If two resumes send
        // two requests, whichever result is posted last is the one shown.
        saasViewModel.fetchNodeInfo(serverId, object : SaasViewModel.NodeInfoCallback {
            override fun onSuccess(nodeInfo: NodeInfo) {
                mainHandler.post {
                    if (_binding != null) showNodeInfo(nodeInfo)
                }
            }

            override fun onError(message: String) {
                mainHandler.post {
                    if (_binding == null) return@post
                    Log.w(TAG, "获取节点详情失败: $message")
                    binding.tvServerName.text = "节点信息获取失败"
                    // The error text takes the place of the location line.
                    binding.tvServerLocation.text = message
                    binding.tvExpiryDate.text = "--"
                }
            }
        })
    }

    private fun showNodeInfo(nodeInfo: NodeInfo) {
        binding.tvServerName.text = nodeInfo.name
        // The location falls back to the remarks when the country is empty. For the expiry below,
        // text with neither a space nor a T is shown whole, and empty text shows --.
        binding.tvServerLocation.text = nodeInfo.country.ifEmpty { nodeInfo.remarks }
        // Dates come as "yyyy-MM-dd HH:mm:ss" or ISO text; only the day is shown.
        binding.tvExpiryDate.text = nodeInfo.endDate
            .substringBefore(' ')
            .substringBefore('T')
            .ifEmpty { "--" }

        // 加载国旗图片（与节点列表相同的地址）
        val flag = nodeInfo.country.ifEmpty { "default" }
        // An empty country loads default.png. Any load failure shows the bundled default flag.
        val flagUrl = GlobalVariables.wf_api_asset + "region_flag/$flag.png"
        // Glide.with(this) ties the request to the fragment's lifecycle.
        Glide.with(this)
            .load(flagUrl)
            .placeholder(R.drawable.default_flag)
            .error(R.drawable.default_flag)
            .into(binding.ivFlag)
    }

    private fun updateRuleInfo() {
        val context = context ?: return
        // SaaS-only mode counts the selected entries of SaaSRuleActivity's list: 3 selected out of
        // 5 shows 已启用 3/5. An empty list prompts the user to set the rules up.
        if (GlobalVariables.wf_saas_rule_only == 1) {
            binding.tvRuleLabel.text = "SaaS规则"
            val rules = SaaSRuleActivity.saasRuleList
            binding.tvRuleCount.text = if (rules.isEmpty()) {
                "点击设置"
            } else {
                "已启用 ${rules.count { it.isSelected }}/${rules.size}"
            }
        } else {
            binding.tvRuleLabel.text = getString(R.string.service_rule)
            // Other modes show the name saved under selected_rule_name, or the default-rule text
            // when nothing is saved.
            val ruleName = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE)
                .getString("selected_rule_name", "") ?: ""
            binding.tvRuleCount.text = ruleName.ifEmpty { "默认规则" }
        }
    }

    // ---------------------------------------------------------------- 流量与内核状态

    private fun updateTrafficInfo() {
        if (_binding == null) return
        // The speeds are read from the ViewModel on each tick and formatted by
        // SingBoxTrafficMonitor's helpers.
        binding.tvUploadSpeed.text = formatSpeed(saasViewModel.getUploadSpeed())
        binding.tvDownloadSpeed.text = formatSpeed(saasViewModel.getDownloadSpeed())
    }

    private fun updateSingBoxInfo() {
        if (_binding == null) return
        // The status is requested only while running. A null status from the ViewModel also leads
        // to the placeholder lines.
        val status = if (saasViewModel.isRunning.value == true) saasViewModel.getSingBoxStatus() else null
        // The layout has no separate label views for these lines, so each text carries its label.
        if (status == null) {
            binding.tvSingboxUplink.text = "上行速率: --"
            binding.tvSingboxDownlink.text = "下行速率: --"
            binding.tvSingboxUplinkTotal.text = "上行总量: --"
            binding.tvSingboxDownlinkTotal.text = "下行总量: --"
            binding.tvSingboxConnIn.text = "入站连接: --"
            binding.tvSingboxConnOut.text = "出站连接: --"
            binding.tvSingboxMemory.text = "内存占用: --"
            return
        }
        binding.tvSingboxUplink.text = "上行速率: ${formatSpeed(status.uplink)}"
        binding.tvSingboxDownlink.text = "下行速率: ${formatSpeed(status.downlink)}"
        binding.tvSingboxUplinkTotal.text = "上行总量: ${formatBytes(status.uplinkTotal)}"
        binding.tvSingboxDownlinkTotal.text = "下行总量: ${formatBytes(status.downlinkTotal)}"
        binding.tvSingboxConnIn.text = "入站连接: ${status.connectionsIn}"
        binding.tvSingboxConnOut.text = "出站连接: ${status.connectionsOut}"
        binding.tvSingboxMemory.text = "内存占用: ${formatBytes(status.memory)}"
    }

    // ---------------------------------------------------------------- 界面辅助

    private fun showLoading(show: Boolean, text: String = "") {
        if (_binding == null) return
        // GONE rather than INVISIBLE, so the indicator takes no space while hidden.
        binding.progressLoading.visibility = if (show) View.VISIBLE else View.GONE
        // Hiding passes the default empty text, which clears the last step message.
        binding.tvLoadingText.text = text
    }

    private fun showMessageDialog(message: String) {
        // A detached fragment shows no dialog, and the message is dropped.
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removed here as well, so no tick outlives the view.
        mainHandler.removeCallbacks(updateRunnable)
        // Drops the view references so the destroyed view hierarchy is not retained.
        _binding = null
    }
}
