package com.brametra.wanflow.data

/**
 * 规则包
 * isSelected is the only mutable field; RulePackageAdapter writes it when a row is tapped.
 */
data class RulePackage(
    val rule_id: String,
    val rule_name: String,
    val rule_info: String,
    val rule_content: String,
    var isSelected: Boolean = false
)
