/*
 * Shows the device list held by DeviceViewModel and lets the user set another active device
 * offline. onCreateView wires the back button and pull-to-refresh, builds the adapter, then
 * observes the view model's loading state, device list and operation results before starting the
 * first fetch. Taps go through onDeviceClick, and a confirmed logout comes back through
 * operationResult as a toast or an error dialog. The binding is only valid between onCreateView
 * and onDestroyView.
 */
package com.brametra.wanflow.ui.device

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentDeviceManagementBinding
import com.brametra.wanflow.utils.LogUtils

class DeviceManagementFragment : Fragment(), DeviceAdapter.OnDeviceClickListener {
    private var _binding: FragmentDeviceManagementBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so it is only used from view-lifecycle
     * callbacks.
     */
    private val binding get() = _binding!!

    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * Only the adapter's starting data; later lists arrive through updateDevices.
     */
    private val deviceList = mutableListOf<Device>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        deviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        _binding = FragmentDeviceManagementBinding.inflate(inflater, container, false)
        val root: View = binding.root

        binding.btnBack.setOnClickListener { findNavController().navigateUp() }
        // 设置下拉刷新
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshDeviceList()
        }

        binding.swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        // 初始化设备列表
        setupDeviceList()

        // 观察加载状态
        deviceViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            binding.swipeRefreshLayout.isRefreshing = isLoading
            // The swipe spinner and the progress bar both follow isLoading, so a pull-to-refresh
            // shows both until loading ends.
            binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        // 观察设备列表数据
        deviceViewModel.deviceList.observe(viewLifecycleOwner) { devices ->
            deviceAdapter.updateDevices(devices)
            // An empty list hides the recycler and shows emptyView, and the next line sets the
            // opposite state, so exactly one of them is visible.
            binding.devicesRecyclerView.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
            binding.emptyView.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        }

        // 观察操作结果
        deviceViewModel.operationResult.observe(viewLifecycleOwner) { result ->
            if(result.isSuccess){
                // On success the result's value is the toast text.
                val successMsg = result.getOrNull()
                Toast.makeText(requireContext(), successMsg, Toast.LENGTH_SHORT).show()
            }

            // A Result is either success or failure, so this and the block above never both run; a
            // null message falls back to a fixed text.
            result.exceptionOrNull()?.let {
                showErrorDialog(it.message ?: "操作失败")
            }

        }
        // Runs after setupDeviceList and the observers, so the adapter exists before the first
        // list arrives.
        loadDeviceList()
        return root
    }

    private fun setupDeviceList() {
        deviceAdapter = DeviceAdapter(deviceList, this)
        binding.devicesRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = deviceAdapter
        }
    }

    private fun loadDeviceList() {
        deviceViewModel.getDeviceList()
    }

    private fun refreshDeviceList() {
        // 重新加载数据
        deviceViewModel.getDeviceList()
    }

    /**
     * The local device (uuid equal to GlobalVariables.wf_uuid) only gets a toast, an "active" one
     * opens the confirm dialog, and any other status gets the offline toast.
     */
    override fun onDeviceClick(device: Device) {
        if (device.uuid == GlobalVariables.wf_uuid) {
            Toast.makeText(requireContext(), "当前为本机设备", Toast.LENGTH_SHORT).show()
            return
        }
        if (device.status == "active"){
            showLogoutConfirmDialog(device)
            return
        }
        Toast.makeText(requireContext(), "该设备已离线，无需操作", Toast.LENGTH_SHORT).show()
    }

    private fun showLogoutConfirmDialog(device: Device) {
        // Confirming calls deviceLogout, whose outcome shows up through the operationResult
        // observer.
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("点击确定将该设备设置为离线")
            .setPositiveButton("确定") { _, _ ->
                deviceViewModel.deviceLogout(device)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("好的", null)
            .show()
        // The message is also logged as an error after the dialog is shown.
        LogUtils.writeLog(message, LogUtils.LogType.ERROR)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
