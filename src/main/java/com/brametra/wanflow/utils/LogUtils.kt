/*
 * Mirrors each log message to Logcat and appends a timestamped copy to a per-day file in the temp
 * directory. writeToFile rotates that file once it passes 1MB. Old files are pruned only when a
 * new daily file is created. Disk errors are caught and reported to Logcat only, never thrown to
 * the caller.
 */
package com.brametra.wanflow.utils

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志工具类
 */
object LogUtils {
    private const val TAG = "WanFlow"
    private const val LOG_FILE_PREFIX = "wanflow_log_"
    /**
     * The limit counts every file carrying the prefix, rotated ones included, so one day's
     * rotations can push out earlier days.
     */
    private const val MAX_LOG_FILES = 5 // 最多保留5个日志文件
    private const val MAX_LOG_FILE_SIZE = 1024 * 1024 // 1MB
    
    /**
     * 写入日志到文件
     */
    fun writeLog(message: String, type: LogType) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date())
        // Only the file copy carries the time and level; Logcat receives the bare message.
        val logMessage = "[$timestamp][${type.name}] $message"
        
        // 输出到Android日志系统
        when (type) {
            LogType.INFO -> Log.i(TAG, message)
            LogType.WARNING -> Log.w(TAG, message)
            LogType.ERROR -> Log.e(TAG, message)
            LogType.DEBUG -> Log.d(TAG, message)
        }
        
        // 输出到日志文件
        writeToFile(logMessage)
    }
    
    /**
     * 写入日志到文件
     */
    private fun writeToFile(logMessage: String) {
        try {
            // Falls back to /data/local/tmp when the temp-dir property is unset.
            val logDir = File(System.getProperty("java.io.tmpdir") ?: "/data/local/tmp", "wanflow_logs")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val today = dateFormat.format(Date())
            val logFile = File(logDir, "$LOG_FILE_PREFIX$today.log")
            
            // Cleanup is triggered only here, so rotations later the same day can leave more than
            // five files until a new date starts a new file.
            if (!logFile.exists()) {
                logFile.createNewFile()
                // 新建文件后清理旧文件
                cleanupOldLogFiles(logDir)
            }
            
            // 检查文件大小，超过限制则换新文件
            if (logFile.length() > MAX_LOG_FILE_SIZE) {
                val timestamp = System.currentTimeMillis()
                val newFile = File(logDir, "${LOG_FILE_PREFIX}${today}_$timestamp.log")
                logFile.renameTo(newFile)
                logFile.createNewFile()
            }
            
            // 写入日志内容
            FileWriter(logFile, true).use { writer ->
                PrintWriter(writer).use { printWriter ->
                    printWriter.println(logMessage)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "写入日志文件失败: ${e.message}")
        }
    }
    
    /**
     * 清理旧日志文件，只保留最近的几个
     */
    private fun cleanupOldLogFiles(logDir: File) {
        try {
            val logFiles = logDir.listFiles { file ->
                file.isFile && file.name.startsWith(LOG_FILE_PREFIX)
            } ?: return
            
            // With 7 matching files, the 2 with the oldest modification times are deleted, leaving
            // 5; the just-created empty file is newest and survives.
            if (logFiles.size > MAX_LOG_FILES) {
                // 按最后修改时间排序
                logFiles.sortBy { it.lastModified() }
                
                // 删除最旧的文件
                for (i in 0 until (logFiles.size - MAX_LOG_FILES)) {
                    logFiles[i].delete()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理旧日志文件失败: ${e.message}")
        }
    }
    
    /**
     * 日志类型枚举
     */
    enum class LogType {
        INFO, WARNING, ERROR, DEBUG
    }
}
