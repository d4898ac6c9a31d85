/*
 * Waits one minute, sends a connected status report tagged with the current network type, then
 * starts periodic traffic reporting. Any exception along the way is only logged.
 */
package com.brametra.wanflow

import kotlinx.coroutines.delay

// 协程方式延迟上报连接成功状态
internal suspend fun LeafVpnService.reportConnectedStatus() {
    try {
        android.util.Log.i("LeafVPN", "⏰ 启动延迟上报协程，等待60秒后上报连接成功状态...")
        delay(60 * 1000L) // 延迟60秒，单位毫秒
        val networkType = getCurrentNetworkType()
        android.util.Log.i("LeafVPN", "🚀 延迟时间到，开始上报VPN连接成功状态 (网络: $networkType)")
        sendStatusReport("connected", 0, 0, "SaaS加速启动成功 ($networkType)")
        // 连接成功后启动定期上报定时器
        android.util.Log.i("LeafVPN", "⚙️ 连接成功上报完成，启动定期上报定时器...")
        // Reached only when the report call returns without throwing, so a failed report also
        // skips the timer.
        startTrafficReportTimer()
    } catch (e: Exception) {
        android.util.Log.e("LeafVPN", "❌ 延迟上报连接状态失败: ${e.message}", e)
    }
}
