package com.brametra.wanflow.utils

/**
 * 流量监控接口
 * 
 * 用于监控设备的上下行流量和速度
 */
interface TrafficMonitor {
    /**
     * 获取当前流量统计
     * @return Pair<上传流量, 下载流量> (字节)
     */
    fun getCurrentStats(): Pair<Long, Long>

    /**
     * 获取当前网速
     * @return Pair<上传速度, 下载速度> (字节/秒)
     */
    fun getCurrentSpeed(): Pair<Long, Long>

    /**
     * 启动流量监控
     */
    fun start()

    /**
     * 停止流量监控
     */
    fun stop()

    /**
     * 重置流量统计
     */
    fun reset()

    /**
     * 是否正在监控
     */
    fun isRunning(): Boolean
}
