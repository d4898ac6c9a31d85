/*
 * Holds one node's details as plain strings; nothing is parsed or validated, so counts and dates
 * stay in whatever text form callers supply.
 */
package com.brametra.wanflow.ui.saas

/**
 * The fields from nodeType onward default to empty strings, so callers may omit them. As a data
 * class, equality and copy cover every field, including password.
 */
data class NodeItem(
    val id: String,
    val name: String,

    val status: String,
    val region: String,
    val startDate: String,
    val endDate: String,
    val bandwidth: String,
    val serviceType: String,
    val ipCount: String,
    val cpeCount: String,
    val flag: String,

    val nodeType: String = "",
    val server: String = "",
    val port: String = "",
    val username: String = "",
    val password: String = "",
    val cipher: String = "",
    val udp: String = "",

    val saasIds: String = ""
)
