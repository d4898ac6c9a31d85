package com.brametra.wanflow.ui.home

// 图表数据类
data class BarData(val value: Float, val label: String)
