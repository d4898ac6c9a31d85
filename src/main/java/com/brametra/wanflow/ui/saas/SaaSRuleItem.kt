/*
 * Holds one rule's descriptive fields and its list selection state; every field has a default, so
 * an item can be built from partial data.
 */
package com.brametra.wanflow.ui.saas

data class SaaSRuleItem(
    val ruleId: String = "",
    val ruleName: String = "",
    val categoryName: String = "",
    val ruleInfo: String = "",
    val ruleBlack: Int = 0, // 0: 白名单, 1: 黑名单
    val ruleDns: String = "",
    val ruleImage: String = "",
    val cidrContent: String = "", // IP 列表
    val domainContent: String = "", // 域名列表
    val visible: Int = 1,
    var isSelected: Boolean = true // 默认选中 (打开，但黑名单开关会被禁用)
)
