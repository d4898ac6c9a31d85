/*
 * Manages leaf/leaf.conf and a geo.mmdb copy under the app's internal files directory.
 * createConfigFilePath makes sure the directory exists, copies geo.mmdb from assets if it is
 * absent, writes a default direct-routing config if leaf.conf is absent, and returns the config's
 * absolute path. updateConfig overwrites leaf.conf with the given text, and readConfig returns
 * that text. Every public method catches any exception, logs it, and returns null or false instead
 * of throwing, so callers must check the result.
 */
package com.brametra.wanflow.leaf

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

class LeafConfigUtil {
    companion object {
        private const val TAG = "LeafConfigUtil"
        
        // 创建配置文件路径并确保文件存在
        fun createConfigFilePath(context: Context): String? {
            return try {
                // 使用应用的内部存储目录
                val configDir = File(context.filesDir, "leaf")
                // If the directory cannot be made, the later write to a missing leaf.conf throws,
                // and the catch returns null.
                if (!configDir.exists()) {
                    configDir.mkdirs()
                }
                
                val configFile = File(configDir, "leaf.conf")
                
                // 将MMDB文件复制到内部存储目录
                copyMmdbFileToInternalStorage(context, configDir)
                
                // 如果配置文件不存在，创建一个默认配置文件
                if (!configFile.exists()) {
                    // Only reached when leaf.conf is missing, so a config written by updateConfig
                    // is never replaced by the default.
                    configFile.outputStream().use { outputStream ->
                        val defaultConfig = """
[General]
loglevel = info
dns-server = 8.8.8.8, 114.114.114.114
tun = auto

[Proxy]
Direct = direct

[Rule]
DOMAIN-SUFFIX,googleapis.com,Direct
DOMAIN-SUFFIX,google.com,Direct
DOMAIN-SUFFIX,github.com,Direct
DOMAIN-SUFFIX,microsoft.com,Direct
DOMAIN-SUFFIX,apple.com,Direct
FINAL,Direct
                        """.trimIndent()
                        
                        // toByteArray encodes as UTF-8, which matches the UTF-8 default that
                        // readText uses in readConfig.
                        outputStream.write(defaultConfig.toByteArray())
                        outputStream.flush()
                    }
                    Log.d(TAG, "已创建默认配置文件: ${configFile.absolutePath}")
                } else {
                    Log.d(TAG, "配置文件已存在: ${configFile.absolutePath}")
                }
                
                // Returned even when the MMDB copy failed, because that helper logs its errors
                // rather than throwing.
                configFile.absolutePath
            } catch (e: Exception) {
                Log.e(TAG, "创建默认配置文件失败", e)
                e.printStackTrace()
                null
            }
        }
        
        // 将assets中的MMDB文件复制到内部存储目录
        private fun copyMmdbFileToInternalStorage(context: Context, targetDir: File) {
            try {
                // Copies once: an existing geo.mmdb is kept whatever its content, so a newer asset
                // only lands after this file is deleted.
                val mmdbFile = File(targetDir, "geo.mmdb")
                if (!mmdbFile.exists()) {
                    // 从assets中复制MMDB文件
                    context.assets.open("geo.mmdb").use { inputStream ->
                        FileOutputStream(mmdbFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    Log.d(TAG, "已复制MMDB文件到: ${mmdbFile.absolutePath}")
                } else {
                    Log.d(TAG, "MMDB文件已存在: ${mmdbFile.absolutePath}")
                }
            } catch (e: Exception) {
                // Errors stay inside this helper, so createConfigFilePath goes on to prepare
                // leaf.conf.
                Log.e(TAG, "复制MMDB文件失败", e)
                // A partial copy would count as present on every later call.
                File(targetDir, "geo.mmdb").delete()
                e.printStackTrace()
            }
        }
        
        // 更新配置文件内容
        fun updateConfig(context: Context, configContent: String): Boolean {
            return try {
                // Uses the same directory as createConfigFilePath, but makes no MMDB copy or
                // default config here.
                val configDir = File(context.filesDir, "leaf")
                if (!configDir.exists()) {
                    configDir.mkdirs()
                    Log.d(TAG, "已创建配置目录: ${configDir.absolutePath}")
                }
                // Writes leaf.conf, the file createConfigFilePath returns and readConfig reads.
                val configFile = File(configDir, "leaf.conf")
                
                // 写入新的配置内容
                configFile.outputStream().use { outputStream ->
                    outputStream.write(configContent.toByteArray())
                    outputStream.flush()
                }
                
                Log.d(TAG, "配置文件已更新: ${configFile.absolutePath}")
                true
            } catch (e: Exception) {
                Log.e(TAG, "更新配置文件失败", e)
                e.printStackTrace()
                false
            }
        }
        
        // 读取配置文件内容
        fun readConfig(context: Context): String? {
            return try {
                val configFile = File(context.filesDir, "leaf/leaf.conf")
                if (!configFile.exists()) {
                    Log.w(TAG, "配置文件不存在: ${configFile.absolutePath}")
                    // Leaves the whole function from inside try, so a missing file gives null with
                    // only a warning, not an error log.
                    return null
                }

                val content = configFile.readText()
                Log.d(TAG, "已读取配置文件: ${configFile.absolutePath}")
                content
            } catch (e: Exception) {
                Log.e(TAG, "读取配置文件失败", e)
                e.printStackTrace()
                null
            }
        }
    }
}
