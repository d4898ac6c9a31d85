/*
 * Lists devices from DeviceViewModel and lets the user set an online device offline. onCreate
 * builds the adapter and then observes three LiveData streams. isLoading drives both loading
 * indicators, deviceList feeds the adapter and toggles the empty view, and operationResult reports
 * outcomes as a toast or an error dialog. A tap on an active device asks for confirmation before
 * calling deviceLogout, whose result comes back through operationResult.
 */
package com.brametra.wanflow.ui.device

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.ActivityDeviceManagementBinding
import com.brametra.wanflow.utils.LogUtils

class DeviceManagementActivity : AppCompatActivity(), DeviceAdapter.OnDeviceClickListener {

    private lateinit var binding: ActivityDeviceManagementBinding
    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * The adapter gets this list by reference and clears and refills it; the activity never edits
     * it directly.
     */
    private val deviceList = mutableListOf<Device>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // ViewModelProvider keeps the same DeviceViewModel across configuration changes, so the
        // observers below receive its latest values again after a rotation.
        deviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]

        // 设置返回按钮点击事件
        binding.btnBack.setOnClickListener {
            finish()
        }
        // 设置下拉刷新监听器
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshDeviceList()
        }
        // 设置刷新动画的颜色
        binding.swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        // 初始化设备列表
        setupDeviceList()

        // 监听加载状态变化
        deviceViewModel.isLoading.observe(this) { isLoading ->
            // 更新下拉刷新状态
            binding.swipeRefreshLayout.isRefreshing = isLoading
            // The swipe spinner is turned off only here, so getDeviceList has to post false to
            // isLoading or the pull-to-refresh animation keeps running.
            if (isLoading) {
                binding.progressBar.visibility = android.view.View.VISIBLE
            } else {
                binding.progressBar.visibility = android.view.View.GONE
            }
        }

        // 响应设备列表加载成功
        deviceViewModel.deviceList.observe(this) { devices ->
            deviceAdapter.updateDevices(devices)
            // An empty result hides the list and shows emptyView; the adapter is updated either
            // way.
            if (devices.isEmpty()) {
                binding.devicesRecyclerView.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
            } else {
                binding.devicesRecyclerView.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE
            }
        }

        deviceViewModel.operationResult.observe(this) { result ->
            result.onSuccess { successMessage ->
                Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show()
            }
            // A failure with a null message falls back to 操作失败 and is also logged by
            // showErrorDialog.
            result.onFailure { error ->
                showErrorDialog(error.message ?: "操作失败")
            }
        }

        // 加载设备列表
        loadDeviceList()

    }

    /**
     * This must run before the deviceList observer fires, because that observer uses the lateinit
     * deviceAdapter.
     */
    private fun setupDeviceList() {
        deviceAdapter = DeviceAdapter(deviceList, this)
        binding.devicesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.devicesRecyclerView.adapter = deviceAdapter
    }

    /**
     * The initial load and pull-to-refresh both just call getDeviceList.
     */
    private fun loadDeviceList() {
        deviceViewModel.getDeviceList()
    }

    // 刷新设备列表
    private fun refreshDeviceList() {
        deviceViewModel.getDeviceList()
    }

    /**
     * The uuid match with GlobalVariables.wf_uuid comes first, as in the adapter badge, so the
     * current device is never offered a logout. Otherwise only the status active opens the dialog,
     * and any other status, null included, just shows a toast.
     */
    override fun onDeviceClick(device: Device) {
        // 如果是本机，仅提示
        if (device.uuid == GlobalVariables.wf_uuid) {
            Toast.makeText(this, "当前为本机设备", Toast.LENGTH_SHORT).show()
            return
        }

        // 根据设备状态处理点击
        when (device.status) {
            "active" -> {
                // 在线设备：显示下线确认对话框
                showLogoutConfirmDialog(device)
            }
            else -> {
                // 离线设备：提示无需操作
                Toast.makeText(this, "该设备已离线，无需操作", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Confirming calls deviceLogout, and its outcome arrives through the operationResult observer,
     * not here; the null negative listener only dismisses the dialog.
     */
    private fun showLogoutConfirmDialog(device: Device) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("点击确定将该设备设置为离线")
            .setPositiveButton("确定") { _, _ ->
                deviceViewModel.deviceLogout(device)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showErrorDialog(errorMessage: String) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(errorMessage)
            .setPositiveButton("好的", null)
            .show()
        // Each error is both shown and written to the log at ERROR level.
        LogUtils.writeLog(errorMessage, LogUtils.LogType.ERROR)
    }

}
