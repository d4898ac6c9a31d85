/*
 * Shows the signed-in user's profile header and a settings list whose remote DNS switch, smart
 * routing switch and logout button are locked while the VPN is running. onCreateView gets the view
 * model and inflates the binding. It then sets the switches from current view model values,
 * subscribes to VPN state and profile LiveData, and wires the click handlers, in that order. The
 * isConnected field is shared state: the VPN observer and onResume write it, and the switch and
 * logout handlers read it to choose between a stop-service dialog and the real change. The binding
 * is only valid between onCreateView and onDestroyView.
 */
package com.brametra.wanflow.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentSettingsBinding
import com.brametra.wanflow.ui.device.DeviceManagementActivity
import com.brametra.wanflow.utils.VpnStateManager

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Non-null accessor; it throws if used before onCreateView or after onDestroyView clears
     * _binding.
     */
    private val binding get() = _binding!!

    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        settingsViewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // setupViews reads settingsViewModel, so the view model must be assigned first; it runs
        // before the observers so the switches start from the current values.
        setupViews()
        setupObservers()
        setupClickListeners()

        return root
    }

    override fun onResume() {
        super.onResume()
        updateLoginState()
        // Reads VpnStateManager directly rather than waiting for the LiveData observer, so the
        // controls match the VPN state as soon as the screen resumes.
        isConnected = VpnStateManager.isVpnRunning()
        updateControlsState(isConnected)
        updateRemoteDnsSwitchState()
    }

    private fun updateRemoteDnsSwitchState() {
        // The container views are nullable in the binding, so each lookup is null-safe and does
        // nothing when the layout lacks that view.
        val remoteDnsSwitch = binding.clRemoteDns?.findViewById<Switch>(R.id.switch_dns)
        val isVpnRunning = isConnected

        remoteDnsSwitch?.isEnabled = !isVpnRunning
        binding.clRemoteDns?.alpha = if (isVpnRunning) 0.5f else 1.0f

        // Installed on every resume and replaces any earlier listener, so the DNS switch has no
        // handler before the first onResume. When connected, the toggle is undone by flipping the
        // switch back after the dialog; the view model is only updated while disconnected.
        remoteDnsSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isConnected) {
                showStopServiceDialog()
                remoteDnsSwitch.isChecked = !isChecked
            } else {
                settingsViewModel.setRemoteDnsEnabled(isChecked)
            }
        }
    }

    private fun setupViews() {
        // The version is read once, not observed, so later changes to appVersion do not reach this
        // text.
        binding.clAppVersion?.findViewById<TextView>(R.id.tv_version_number)?.let {
            it.text = settingsViewModel.appVersion.value
        }

        val remoteDnsSwitch = binding.clRemoteDns?.findViewById<Switch>(R.id.switch_dns)
        // A null LiveData value leaves the switch unchecked.
        remoteDnsSwitch?.isChecked = settingsViewModel.remoteDnsEnabled.value ?: false

        val smartRoutingSwitch = binding.clSmartRouting?.findViewById<Switch>(R.id.switch_smart_routing)
        smartRoutingSwitch?.isChecked = settingsViewModel.smartRoutingEnabled.value ?: false

        smartRoutingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (isConnected) {
                showStopServiceDialog()
                smartRoutingSwitch.isChecked = !isChecked
            } else {
                settingsViewModel.setSmartRoutingEnabled(isChecked)
            }
        }
    }

    private fun setupObservers() {
        // Keeps isConnected in step with the VPN so the click and switch handlers see the current
        // state.
        VpnStateManager.vpnStateLiveData.observe(viewLifecycleOwner) { isRunning ->
            isConnected = isRunning
            updateControlsState(isRunning)
        }

        settingsViewModel.userNickname.observe(viewLifecycleOwner) { nickName ->
            binding.include?.tvUserEmail?.text = nickName
            // The initial only changes for a non-empty nickname; for example "alice" gives "A". A
            // null or empty nickname leaves the previous initial in place.
            if (!nickName.isNullOrEmpty()) {
                val initial = nickName.first().uppercaseChar()
                binding.include?.tvAvatarInitial?.text = String.format("%s", initial)
            }
        }

        settingsViewModel.userEmail.observe(viewLifecycleOwner) { email ->
            binding.include?.tvUserEmailLabel?.text = email
        }

        settingsViewModel.userRole.observe(viewLifecycleOwner) { role ->
            binding.include?.tvUserType?.text = role
            // Exact match against a fixed role label selects the admin background; any other
            // value, including null, gets the user background.
            if (role == "管理员") {
                binding.include?.tvUserType?.setBackgroundResource(R.drawable.bg_admin_role)
            } else {
                binding.include?.tvUserType?.setBackgroundResource(R.drawable.bg_user_role)
            }
        }

        settingsViewModel.userRoleVisible.observe(viewLifecycleOwner) { visible ->
            binding.include?.tvUserType?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        settingsViewModel.remoteDnsEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.clRemoteDns?.findViewById<Switch>(R.id.switch_dns)?.isChecked = enabled
        }

        settingsViewModel.smartRoutingEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.clSmartRouting?.findViewById<Switch>(R.id.switch_smart_routing)?.isChecked = enabled
        }
    }

    /**
     * Stays false until the first VPN emission or onResume.
     */
    private var isConnected = false

    /**
     * The parameter shadows the field, so callers pass the state to apply. Connected true disables
     * all three controls and dims them to 50% alpha.
     */
    private fun updateControlsState(isConnected: Boolean) {
        binding.clRemoteDns?.findViewById<Switch>(R.id.switch_dns)?.isEnabled = !isConnected
        binding.clRemoteDns?.alpha = if (isConnected) 0.5f else 1.0f

        binding.clSmartRouting?.findViewById<Switch>(R.id.switch_smart_routing)?.isEnabled = !isConnected
        binding.clSmartRouting?.alpha = if (isConnected) 0.5f else 1.0f

        binding.btnLogout?.isEnabled = !isConnected
        binding.btnLogout?.alpha = if (isConnected) 0.5f else 1.0f
    }

    private fun setupClickListeners() {
        // The button is disabled while connected, but the handler still checks isConnected and
        // shows the stop-service dialog instead of logging out.
        binding.btnLogout?.setOnClickListener {
            if (isConnected) {
                showStopServiceDialog()
            } else {
                showLogoutConfirmDialog()
            }
        }

        binding.clAnnouncement?.setOnClickListener {
            // An empty link is handled inside openWebView with a toast.
            openWebView("最新公告", GlobalVariables.announcement_link)
        }

        binding.clServiceTerms?.setOnClickListener {
            openWebView("服务条款", GlobalVariables.tos_link)
        }

        binding.clPrivacyPolicy?.setOnClickListener {
            openWebView("隐私政策", GlobalVariables.privacy_link)
        }

        binding.clDeviceManagement?.setOnClickListener {
            if (settingsViewModel.isLoggedIn.value == true) {
                // A logged-in account with an empty token type gets the unsupported dialog; only a
                // non-empty token type opens device management. A null isLoggedIn counts as logged
                // out.
                if (GlobalVariables.wf_token_type.isEmpty()) {
                    showUnsupportedFeatureDialog("当前账号未开通设备管理权限")
                } else {
                    val intent = Intent(requireContext(), DeviceManagementActivity::class.java)
                    startActivity(intent)
                }
            } else {
                showLoginRequiredDialog()
            }
        }

        binding.clUsageLog?.setOnClickListener {
        }
    }

    /**
     * Copies the current profile values into the header on resume, like the observers, but leaves
     * the role badge background unchanged.
     */
    private fun updateLoginState() {
        val nickname = settingsViewModel.userNickname.value
        binding.include?.tvUserEmail?.text = nickname
        binding.include?.tvUserEmailLabel?.text = settingsViewModel.userEmail.value
        binding.include?.tvUserType?.text = settingsViewModel.userRole.value
        binding.include?.tvUserType?.visibility = if (settingsViewModel.userRoleVisible.value == true) View.VISIBLE else View.GONE

        if (!nickname.isNullOrEmpty()) {
            val initial = nickname.first().uppercaseChar()
            binding.include?.tvAvatarInitial?.text = String.format("%s", initial)
        }
    }

    private fun openWebView(title: String, url: String) {
        // An empty url shows a toast and returns before any Intent is built.
        if (url.isEmpty()) {
            Toast.makeText(context, "链接暂未设置", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // ACTION_VIEW hands the URI to whatever app handles it; if none does, startActivity
            // throws ActivityNotFoundException, which is caught below and reported with the url.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开链接: $url", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoginRequiredDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("请先登录")
            .setPositiveButton("去登录") { _, _ ->
                val intent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showUnsupportedFeatureDialog(message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
    }

    private fun showStopServiceDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("请停止服务后再操作")
            .setPositiveButton("确定", null)
            .show()
    }

    private fun showLogoutConfirmDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("确定") { _, _ ->
                settingsViewModel.logout()
                Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
                navigateToLoginScreen()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun navigateToLoginScreen() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes the existing activities in the task, so Back cannot
        // return to this screen after logout.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is released here; binding throws until
        // the next onCreateView.
        _binding = null
    }
}
