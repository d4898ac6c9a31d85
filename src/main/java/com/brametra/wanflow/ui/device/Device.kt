/*
 * Holds one device's fields; all are nullable strings except isSelf, defaulting false.
 */
package com.brametra.wanflow.ui.device

data class Device(
    var id: String? = null,
    var name: String? = null,
    var os: String? = null,
    var ip: String? = null,
    var uuid: String? = null,
    var status: String? = null,
    var isSelf: Boolean = false
)
