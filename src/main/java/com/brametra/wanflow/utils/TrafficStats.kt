package com.brametra.wanflow.utils

/**
 * 流量统计数据
 * 
 * @param uploadBytes 上传流量（字节）
 * @param downloadBytes 下载流量（字节）
 * @param uploadSpeed 上传速度（字节/秒）
 * @param downloadSpeed 下载速度（字节/秒）
 * @param timestamp 统计时间戳
 */
data class TrafficStats(
    val uploadBytes: Long,
    val downloadBytes: Long,
    val uploadSpeed: Long,
    val downloadSpeed: Long,
    val timestamp: Long = System.currentTimeMillis()
)
