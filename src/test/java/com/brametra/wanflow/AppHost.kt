package com.brametra.wanflow

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as a phone would, with Robolectric as the host: each activity that the app starts is
 * created and resumed in turn, a finishing one is destroyed, and every new screen and dialog is
 * reported to [report].
 */
class AppHost(private val report: (String) -> Unit = {}) {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var lastDialog: Dialog? = null
    val seen = mutableListOf<String>()
    val screen: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Starts the manifest's launcher activity. */
    fun launch(): AppHost = apply {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        note("screen: ${type.simpleName}")
        return controller.get()
    }

    /** Runs the main looper (see [TestBackend.runUntil]) until [done] holds. */
    fun runUntil(seconds: Long = 15, done: AppHost.() -> Boolean): Boolean =
        TestBackend.runUntil(seconds) { step(); done() }

    private fun step() {
        shadowOf(app).nextStartedActivity?.let { started ->
            if (started.component != null) open(started) else note("intent: ${started.action} ${started.data}")
        }
        controllers.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        dialog?.takeIf { it !== lastDialog }?.let {
            lastDialog = it
            note("dialog: " + texts(it.window!!.decorView).joinToString(" | "))
        }
    }

    private fun note(line: String) {
        seen += line
        report(line)
    }

    companion object {
        /** The texts of the visible TextViews (buttons included) under [view]. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
