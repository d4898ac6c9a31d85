/*
 * Keeps an in-app flag for whether the VPN is running, publishes it as LiveData for UI observers,
 * and offers best-effort probes and resets of the system VPN state. setVpnRunning is the single
 * writer of the flag and posts to the LiveData only when the value actually changes.
 * checkSystemVpnStatus looks for any network with VPN transport, then queries a VPN management
 * service through reflection, and falls back to the stored flag if the whole check throws.
 * resetVpnState clears the flag, tries reflective calls on ConnectivityManager and on the VPN
 * management service, calls VpnService.prepare, and clears the flag again. Each step catches and
 * logs its own exceptions.
 */
package com.brametra.wanflow.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean

/**
 * VPN状态管理器，用于在应用内部共享VPN状态
 * 使用LiveData便于UI层观察变化
 */
object VpnStateManager {
    private const val TAG = "VpnStateManager"
    
    // VPN运行状态
    private val isRunning = AtomicBoolean(false)
    
    // 使用LiveData以便UI可以观察变化
    private val _vpnStateLiveData = MutableLiveData<Boolean>()
    /**
     * Read-only view for observers. It starts with no value, and the flag starts false, so a first
     * setVpnRunning(false) posts nothing and observers receive nothing until the first real
     * change.
     */
    val vpnStateLiveData: LiveData<Boolean> = _vpnStateLiveData
    
    /**
     * 设置VPN运行状态
     */
    fun setVpnRunning(running: Boolean) {
        // getAndSet swaps the flag atomically, so only the call that actually flips it posts. For
        // example, false→true posts true, and a second true posts nothing.
        val oldState = isRunning.getAndSet(running)
        // 如果状态发生变化，更新LiveData
        if (oldState != running) {
            // postValue works from any thread; several changes made before the main thread runs
            // can coalesce, so observers may see only the last value.
            _vpnStateLiveData.postValue(running)
            Log.i(TAG, "VPN状态变更: $running")
        }
    }
    
    /**
     * 获取当前VPN运行状态
     */
    fun isVpnRunning(): Boolean {
        return isRunning.get()
    }
    
    /**
     * 检查系统中是否有VPN连接
     * 注意：这需要使用系统API，并且是"尽力而为"的方法
     */
    fun checkSystemVpnStatus(context: Context): Boolean {
        try {
            // 方法1: 通过NetworkCapabilities检查
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                
                // Covers every network, not just the default one, so a VPN that is not the active
                // network is still found.
                val networks = connectivityManager.allNetworks
                for (network in networks) {
                    // A network that disappears between listing and querying yields null
                    // capabilities and is skipped.
                    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        Log.d(TAG, "系统中检测到活跃的VPN连接")
                        return true
                    }
                }
            } catch (e: Exception) {
                // A failure here is only logged; the method goes on to the next probe.
                Log.w(TAG, "通过NetworkCapabilities检查VPN失败: ${e.message}")
            }
            
            // 方法2: 使用反射访问VPN管理接口（仅作为参考，不一定能工作）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Requested by raw service name; if the device has no such service,
                    // getSystemService returns null and this probe is skipped.
                    val vpnManager = context.getSystemService("vpn_management")
                    if (vpnManager != null) {
                        try {
                            // getDeclaredMethod searches only the runtime class's own methods; a
                            // missing method throws NoSuchMethodException, which the catch below
                            // logs.
                            val getVpnConfigMethod = vpnManager.javaClass.getDeclaredMethod("getVpnConfig")
                            getVpnConfigMethod.isAccessible = true
                            val vpnConfig = getVpnConfigMethod.invoke(vpnManager)
                            // Any non-null configuration object counts as an active VPN.
                            if (vpnConfig != null) {
                                Log.d(TAG, "通过VpnManager检测到VPN配置")
                                return true
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "获取VPN配置失败: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "VpnManager检查失败: ${e.message}")
                }
            }
            
            // 方法3: 检查VPN授权状态
            try {
                // A null intent means this app already holds the user's VPN consent.
                val consentIntent = VpnService.prepare(context)
                if (consentIntent == null) {
                    // consentIntent为null表示有权限，可能存在VPN连接
                    Log.d(TAG, "VPN授权已获取，可能存在VPN连接")
                }
            } catch (e: Exception) {
                Log.w(TAG, "VpnService.prepare检查失败: ${e.message}")
            }
            
            Log.d(TAG, "系统中未检测到活跃的VPN连接")
            // Reached only when neither probe found a VPN.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "检查系统VPN状态出错", e)
            // 如果检查出错，默认返回我们记录的状态
            return isRunning.get()
        }
    }
    
    /**
     * 重置应用内的VPN运行状态
     * @return 是否成功
     */
    fun forceCloseVpn(context: Context): Boolean {
        try {
            // 重置应用内状态
            setVpnRunning(false)
            
            // Only the in-app flag is reset here; nothing outside the app is touched.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "强制关闭VPN失败", e)
            return false
        }
    }
    
    /**
     * 重置应用和VPN状态
     * 这将清除应用内部状态并尝试通过多种方法重置系统VPN状态
     */
    fun resetVpnState(context: Context) {
        // Clears the flag first; the same reset at the end of this try posts again only if another
        // thread set the flag true in between.
        try {
            // 首先重置应用内状态
            forceCloseVpn(context)
            
            // 尝试强制重置Android VPN子系统
            // 1. 通过反射调用Android系统内部方法（可能需要特殊权限）
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                
                // 尝试通过反射访问ConnectivityManager的某些隐藏方法
                val cmClass = connectivityManager.javaClass
                // declaredMethods lists the runtime class's own methods, including non-public
                // ones, which is why each match is made accessible before it is invoked.
                val methods = cmClass.declaredMethods
                for (method in methods) {
                    // The substring match is broad: any declared method whose name contains
                    // "tether", "vpn" or "network", in any case, qualifies.
                    if (method.name.contains("tether", ignoreCase = true) || 
                        method.name.contains("vpn", ignoreCase = true) ||
                        method.name.contains("network", ignoreCase = true)) {
                        Log.d(TAG, "尝试通过反射调用方法: ${method.name}")
                        try {
                            method.isAccessible = true
                            // Only parameterless matches are invoked; methods that need arguments
                            // are logged but not called.
                            if (method.parameterCount == 0) {
                                method.invoke(connectivityManager)
                            }
                        } catch (e: Exception) {
                            // 忽略错误，继续尝试其他方法
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "尝试通过反射重置网络状态失败: ${e.message}")
            }
            
            // 2. 尝试使用Android 10+的VpnManager重置VPN状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val vpnManager = context.getSystemService("vpn_management")
                    if (vpnManager != null) {
                        try {
                            // Each name is compared case-insensitively against every declared
                            // method, so all overloads sharing a name are tried.
                            val methodNames = arrayOf("prepareVpn", "stopVpn", "reset", "resetVpn")
                            for (methodName in methodNames) {
                                // An exception from one overload skips the remaining overloads of
                                // that name, but the loop still moves on to the next name.
                                try {
                                    for (method in vpnManager.javaClass.declaredMethods) {
                                        if (method.name.equals(methodName, ignoreCase = true)) {
                                            Log.d(TAG, "尝试调用VpnManager方法: $methodName")
                                            method.isAccessible = true
                                            // Only two shapes are called: no arguments, or
                                            // (String, String), which receives null and this app's
                                            // package name; any other signature is skipped.
                                            if (method.parameterCount == 0) {
                                                method.invoke(vpnManager)
                                            } else if (method.parameterCount == 2 && 
                                                      method.parameterTypes[0] == String::class.java && 
                                                      method.parameterTypes[1] == String::class.java) {
                                                // 尝试以空值和当前应用包名调用(String, String)系列方法
                                                method.invoke(vpnManager, null, context.packageName)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // 忽略错误，继续尝试下一个方法名
                                }
                            }
                            // Logged once the loop finishes, whether or not any method matched.
                            Log.i(TAG, "已尝试通过多种方法重置系统VPN状态")
                        } catch (e: Exception) {
                            Log.w(TAG, "重置系统VPN状态失败: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "获取VpnManager失败: ${e.message}")
                }
            }
            
            // 3. 尝试通过VpnService.prepare重置
            try {
                // 准备VPN服务可能会重置一些系统状态
                VpnService.prepare(context)
                // The returned consent intent is discarded, so no consent screen is launched from
                // here.
                Log.i(TAG, "通过VpnService.prepare尝试重置VPN状态")
            } catch (e: Exception) {
                Log.w(TAG, "通过VpnService.prepare重置失败: ${e.message}")
            }
            
            // 确保应用内状态是清除的
            setVpnRunning(false)
            
        } catch (e: Exception) {
            Log.e(TAG, "重置VPN状态失败", e)
        }
    }
}
