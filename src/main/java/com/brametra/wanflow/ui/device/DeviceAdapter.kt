/*
 * Shows Device rows in a RecyclerView and passes taps to a listener. Each holder inflates
 * item_device once. Binding fills the name and os/ip text, picks an icon from the os string and
 * styles a status badge. The backing list is the caller's own MutableList, which updateDevices
 * replaces wholesale, so the adapter and the caller share the same items.
 */
package com.brametra.wanflow.ui.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R

/**
 * deviceList is kept by reference and changed in place, so whoever passes it in sees the same
 * contents.
 */
class DeviceAdapter(
    private val deviceList: MutableList<Device>,
    private val onDeviceClickListener: OnDeviceClickListener
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    /**
     * Each bind sets a new click listener, so a recycled row reports the device it shows now, not
     * an earlier one.
     */
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = deviceList[position]
        holder.bind(device)
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            onDeviceClickListener.onDeviceClick(device)
        }
    }

    override fun getItemCount(): Int = deviceList.size

    /**
     * Clears and then copies, so newDevices must not be the same list as deviceList or it would be
     * emptied first; notifyDataSetChanged then rebinds every visible row.
     */
    fun updateDevices(newDevices: List<Device>) {
        deviceList.clear()
        deviceList.addAll(newDevices)
        notifyDataSetChanged()
    }

    /**
     * The four child views are looked up once per holder, so bind only assigns values.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceIcon: ImageView = itemView.findViewById(R.id.device_icon)
        private val deviceName: TextView = itemView.findViewById(R.id.device_name)
        private val deviceId: TextView = itemView.findViewById(R.id.device_id)
        private val deviceStatus: TextView = itemView.findViewById(R.id.device_status)

        fun bind(device: Device) {
            deviceName.text = device.name ?: "未命名设备"
            // Missing values get defaults: with both os and ip null, the line reads "未知系统 | ".
            deviceId.text = "${device.os ?: "未知系统"} | ${device.ip ?: ""}"

            // 设置设备图标
            when {
                // Branches are tried in order and the first case-insensitive substring match wins;
                // a null os matches none and gets the Android icon from else.
                device.os?.contains("Windows", ignoreCase = true) == true -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_win)
                }
                device.os?.contains("iOS", ignoreCase = true) == true -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_ios)
                }
                device.os?.contains("iPadOS", ignoreCase = true) == true -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_ipad)
                }
                device.os?.contains("Mac", ignoreCase = true) == true -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_macos)
                }
                device.os?.contains("Android", ignoreCase = true) == true -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_android)
                }
                else -> {
                    deviceIcon.setImageResource(R.mipmap.wanflowi_icon_android)
                }
            }
            
            // 根据设备状态设置UI样式
            when {
                // 当前设备
                device.uuid == GlobalVariables.wf_uuid -> {
                    // The self check runs before any status check, so the current device shows 本机
                    // whatever its status.
                    deviceStatus.text = "本机"
                    deviceStatus.setBackgroundResource(R.drawable.bg_status_current)
                    deviceStatus.setTextColor(itemView.context.getColor(R.color.white))
                }
                // 在线设备
                device.status == "active" -> {
                    deviceStatus.text = "在线"
                    deviceStatus.setBackgroundResource(R.drawable.bg_status_online)
                    deviceStatus.setTextColor(itemView.context.getColor(R.color.primary))
                }
                // 离线设备
                device.status == "cancelled" -> {
                    deviceStatus.text = "离线"
                    deviceStatus.setBackgroundResource(R.drawable.bg_status_offline)
                    deviceStatus.setTextColor(itemView.context.getColor(R.color.dark_text))
                }
                // 未知状态
                else -> {
                    // Any status other than active or cancelled, null included, looks the same as
                    // offline.
                    deviceStatus.text = "离线"
                    deviceStatus.setBackgroundResource(R.drawable.bg_status_offline)
                    deviceStatus.setTextColor(itemView.context.getColor(R.color.dark_text))
                }
            }
        }
    }

    /**
     * The hosting screen implements this; it is called with the row's Device on every tap.
     */
    interface OnDeviceClickListener {
        fun onDeviceClick(device: Device)
    }
}
