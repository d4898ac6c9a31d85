/*
 * Wraps one card's TabLayout in a data class so it travels as a single value.
 */
package com.brametra.wanflow.ui.home

import com.google.android.material.tabs.TabLayout

data class ServiceUsageCardBinding(
    val tabLayout: TabLayout
)
