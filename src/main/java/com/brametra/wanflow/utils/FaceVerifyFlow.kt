/*
 * Asks the user to complete real-name face verification before an entry point, using a dialog that
 * cannot be dismissed without a choice. Choosing to verify asks FaceVerifyManager for QR content
 * and opens FaceVerifyActivity with a request code tied to the entry. The host must then pass its
 * onActivityResult to handleActivityResult, which refreshes the verified flag and resumes the
 * flow. Launcher and login callers leave an onContinue callback in pendingContinue, while the SaaS
 * path cancels acceleration at once and only shows a toast later. pendingContinue and
 * pendingContextRef are single shared slots, so only one flow can be pending at a time.
 */
package com.brametra.wanflow.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.verify.FaceVerifyActivity
import java.lang.ref.WeakReference

/**
 * 统一的实名认证流程入口
 * 在不同入口调用，自动处理弹窗、生成二维码、跳转认证页并在返回后刷新用户信息
 */
object FaceVerifyFlow {
    private const val TAG = "FaceVerifyFlow"

    // RequestCode 区分不同入口
    const val REQ_FACE_VERIFY_LAUNCHER = 9901
    const val REQ_FACE_VERIFY_LOGIN = 9902
    const val REQ_FACE_VERIFY_SAAS = 9903

    /**
     * Entry picks both the request code and the dialog wording; for example LOGIN maps to 9902 and
     * gets the general message with a "later" button.
     */
    enum class Entry { LAUNCHER, LOGIN, SAAS }

    // 暂存待执行操作
    private var pendingContinue: (() -> Unit)? = null
    /**
     * Held weakly so the started-from Activity can still be collected; handleActivityResult falls
     * back to the application context when it is gone.
     */
    private var pendingContextRef: WeakReference<Context>? = null

    /**
     * 启动/登录入口：
     * - 已认证：直接 onContinue
     * - 未认证：弹窗，"去认证"→起认证页；"稍后"→onContinue
     */
    fun checkOnLoginOrLauncher(activity: Activity, entry: Entry, onContinue: () -> Unit) {
        val verified = GlobalVariables.wf_face_verified
        Log.d(TAG, "checkOnLoginOrLauncher entry=$entry verified=$verified")
        // Already-verified users skip the dialog and continue synchronously, inside this call.
        if (GlobalVariables.wf_face_verified) {
            onContinue()
            return
        }
        showDialog(activity, entry) { choice ->
            if (choice) {
                // 去认证
                pendingContinue = onContinue
                // Both slots must be filled before startVerify, because either the activity result
                // or a QR failure later reads pendingContinue to resume.
                pendingContextRef = WeakReference(activity)
                startVerify(activity, requestCodeFor(entry))
            } else {
                onContinue()
            }
        }
    }

    /**
     * SaaS 加速入口：
     * 弹窗，"去认证"→取消本次加速并起认证页，认证后提示重试；"取消"→取消加速并提示需实名
     */
    fun checkOnSaas(fragment: Fragment, onCancelAcceleration: () -> Unit) {
        // A fragment not attached to an activity makes the whole call a silent no-op, and
        // onCancelAcceleration is not invoked.
        val activity = fragment.activity ?: return
        Log.d(TAG, "checkOnSaas verified=${GlobalVariables.wf_face_verified}")

        // The dialog is shown whatever the verified flag says, since the flag is only logged; both
        // choices cancel the current acceleration, and no continuation is stored.
        showDialog(activity, Entry.SAAS) { choice ->
            if (choice) {
                onCancelAcceleration()
                pendingContextRef = WeakReference(activity)
                startVerifyFromFragment(fragment, REQ_FACE_VERIFY_SAAS)
            } else {
                // 取消
                onCancelAcceleration()
                Toast.makeText(activity, "需实名认证后才能加速", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 在对应 Activity/Fragment 的 onActivityResult 中调用
     * 返回 true 表示本模块已处理
     */
    fun handleActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // resultCode and data are never read, so any return carrying one of the three codes
        // triggers a refresh, including a cancelled one.
        val isHandledCode = requestCode == REQ_FACE_VERIFY_LAUNCHER || requestCode == REQ_FACE_VERIFY_LOGIN || requestCode == REQ_FACE_VERIFY_SAAS
        if (!isHandledCode) return false

        Log.d(TAG, "handleActivityResult requestCode=$requestCode, 刷新 userinfo")
        // 认证回调刷新 userinfo
        FaceVerifyManager.refreshUserInfo { newStatus ->
            // 回到主线程
            Handler(Looper.getMainLooper()).post {
                // Prefers the activity saved when verification started, so the toast uses that
                // context while it is still alive.
                val ctx = pendingContextRef?.get() ?: context.applicationContext
                when (requestCode) {
                    // Launcher and login resume whatever the new status is; clearing the slot
                    // afterwards means a stored continuation runs at most once.
                    REQ_FACE_VERIFY_LAUNCHER, REQ_FACE_VERIFY_LOGIN -> {
                        pendingContinue?.invoke()
                        pendingContinue = null
                    }
                    REQ_FACE_VERIFY_SAAS -> {
                        // newStatus is the freshly fetched flag, or the previously cached flag
                        // when the refresh failed.
                        val msg = if (newStatus) "认证成功，请再次点击加速" else "认证未完成，请重试"
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                // Cleared for every handled code, so a later flow starts with an empty slot.
                pendingContextRef = null
            }
        }
        // Returns true before the refresh finishes; the follow-up work runs later on the main
        // thread.
        return true
    }

    private fun requestCodeFor(entry: Entry): Int = when (entry) {
        Entry.LAUNCHER -> REQ_FACE_VERIFY_LAUNCHER
        Entry.LOGIN -> REQ_FACE_VERIFY_LOGIN
        Entry.SAAS -> REQ_FACE_VERIFY_SAAS
    }

    /**
     * onChoice gets true for the verify button and false for the other; because the dialog is not
     * cancelable, back presses or outside taps cannot close it, and one of the two buttons must be
     * chosen.
     */
    private fun showDialog(context: Context, entry: Entry, onChoice: (Boolean) -> Unit) {
        val title = "实名认证"
        val message = when (entry) {
            Entry.SAAS -> "请先完成实名认证后再使用SaaS加速服务"
            else -> "您尚未完成实名认证，请先完成认证后再使用服务。"
        }
        val nextText = if (entry == Entry.SAAS) "取消" else "稍后"

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("去认证") { dialog, _ ->
                dialog.dismiss(); onChoice(true)
            }
            .setNegativeButton(nextText) { dialog, _ ->
                dialog.dismiss(); onChoice(false)
            }
            .show()
    }

    private fun startVerify(activity: Activity, requestCode: Int) {
        FaceVerifyManager.generateQr { qr, err ->
            Handler(Looper.getMainLooper()).post {
                // A null or empty QR string counts as failure, and the server's error text, or a
                // default, is toasted.
                if (!qr.isNullOrEmpty()) {
                    FaceVerifyActivity.start(activity, qr, requestCode)
                } else {
                    Toast.makeText(activity, err ?: "生成认证链接失败", Toast.LENGTH_SHORT).show()
                    // 非 SaaS 入口继续后续流程
                    if (requestCode != REQ_FACE_VERIFY_SAAS) {
                        // No activity result will arrive on this path, so the stored continuation
                        // runs here instead.
                        pendingContinue?.invoke()
                        pendingContinue = null
                    }
                }
            }
        }
    }

    private fun startVerifyFromFragment(fragment: Fragment, requestCode: Int) {
        FaceVerifyManager.generateQr { qr, err ->
            Handler(Looper.getMainLooper()).post {
                // If the fragment has detached by the time QR content arrives, nothing is launched
                // or shown.
                val ctx = fragment.context ?: return@post
                if (!qr.isNullOrEmpty()) {
                    FaceVerifyActivity.start(fragment, qr, requestCode)
                } else {
                    Toast.makeText(ctx, err ?: "生成认证链接失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
