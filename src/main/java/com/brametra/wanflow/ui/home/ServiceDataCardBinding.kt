/*
 * Bundles four TextView references for one card, so they can be passed around together as a single
 * immutable value.
 */
package com.brametra.wanflow.ui.home

import android.widget.TextView

data class ServiceDataCardBinding(
    val tvSaasServiceCount: TextView,
    val tvCpeDeviceCount: TextView,
    val tvEmployeeAuthCount: TextView,
    val tvSaasCreditCount: TextView
)
