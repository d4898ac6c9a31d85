/*
 * Binds native functions from the leaf_jni library, which loads on first access to the object, and
 * reports the JVM's os.arch value.
 */
package com.brametra.wanflow

object LeafJNI {
    external fun startLeafWithConfig(config: String): Int
    external fun shutdownLeaf()
    external fun setWorkingDirectory(path: String): Boolean

    init {
        System.loadLibrary("leaf_jni")
    }

    fun getArchInfo(): String {
        // 获取设备架构信息
        return System.getProperty("os.arch") ?: "unknown"
    }
}
