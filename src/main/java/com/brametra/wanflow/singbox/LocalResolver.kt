/*
 * Answers libbox's local DNS queries with the platform resolver. raw() reports false and exchange
 * rejects every raw message with the name-error code, so answers come only from lookup. lookup
 * resolves a domain to its addresses or reports an error code.
 */
package com.brametra.wanflow.singbox

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException

object LocalResolver : LocalDNSTransport {

    private const val rcodeServerFailure = 2
    private const val rcodeNameError = 3

    override fun raw(): Boolean {
        return false
    }

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        ctx.errorCode(rcodeNameError)
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        try {
            // Addresses without a text form are dropped; for example, two resolved addresses are
            // sent as one newline-separated string.
            val ips = InetAddress.getAllByName(domain)
                .map { it.hostAddress ?: "" }
                .filter { it.isNotEmpty() }

            if (ips.isNotEmpty()) {
                ctx.success(ips.joinToString("\n"))
            } else {
                ctx.errorCode(rcodeNameError)
            }
        } catch (e: UnknownHostException) {
            ctx.errorCode(rcodeNameError)
        } catch (e: Exception) {
            ctx.errorCode(rcodeServerFailure)
        }
    }
}
