/*
 * Turns two newline-separated texts into rule lines of the form "TYPE, value, target": one text
 * holds CIDRs and the other holds domains. The target is Direct when isBlack is 1 and ChainProxy
 * otherwise. parse joins the texts, skips blank and # lines, and passes each remaining line to
 * parseLine. parseLine accepts either a bare entry or a "TYPE, value" pair and calls one of the
 * normalizers, which return null to reject the entry. Rejected lines are counted and logged.
 * Duplicates that differ only in case are dropped, so the first spelling is kept.
 */
package com.brametra.wanflow.utils

import android.util.Log
import java.net.Inet6Address
import java.net.InetAddress

/**
 * SaaSRuleParser —— 把 SaaS 的 CIDR 与域名混排文本转换为规则行
 */
object SaaSRuleParser {

    private const val TAG = "SaaSRuleParser"

    fun parse(cidrContent: String, domainContent: String, isBlack: Int): String {
        val target = if (isBlack == 1) "Direct" else "ChainProxy"
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        var skipped = 0
        // The "\n" separator keeps the last CIDR line apart from the first domain line when
        // cidrContent has no trailing newline.
        for (raw in (cidrContent + "\n" + domainContent).split("\n")) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val rule = parseLine(line, target)
            if (rule == null) { skipped++; Log.w(TAG, "skip '$line'"); continue }
            // Domains are already lowercased, so this mainly folds keywords: "Foo" and "foo"
            // collapse to whichever appears first.
            val key = rule.uppercase()
            if (key in seen) continue
            seen.add(key); out.add(rule)
        }
        Log.i(TAG, "isBlack=$isBlack kept=${out.size} skipped=$skipped")
        // An empty result is "" rather than a lone "\n"; otherwise every rule, the last included,
        // ends with a newline.
        if (out.isEmpty()) return ""
        return out.joinToString("\n") + "\n"
    }

    private fun parseLine(line: String, target: String): String? {
        val parts = line.split(",").map { it.trim() }
        if (parts.size == 1) {
            val entry = parts[0]
            normalizeIPCIDR(entry)?.let { return "IP-CIDR, $it, $target" }
            normalizeDomain(entry)?.let { return "DOMAIN-SUFFIX, $it, $target" }
            return null
        }
        if (parts.size < 2) return null
        val type = parts[0].uppercase(); val value = parts[1]
        return when (type) {
            "DOMAIN" -> normalizeDomain(value)?.let { "DOMAIN, $it, $target" }
            "DOMAIN-SUFFIX", "SUFFIX" -> normalizeDomain(value)?.let { "DOMAIN-SUFFIX, $it, $target" }
            "DOMAIN-KEYWORD", "KEYWORD" -> normalizeKeyword(value)?.let { "DOMAIN-KEYWORD, $it, $target" }
            "IP-CIDR" -> normalizeIPCIDR(value)?.let { "IP-CIDR, $it, $target" }
            "NETWORK" -> {
                val protocol = value.uppercase()
                if (protocol == "TCP" || protocol == "UDP") "NETWORK, $protocol, $target" else null
            }
            else -> null
        }
    }

    private fun normalizeDomain(raw: String): String? {
        var s = raw.trim()
        val scheme = s.indexOf("://"); if (scheme >= 0) s = s.substring(scheme + 3)
        val slash = s.indexOf('/'); if (slash >= 0) s = s.substring(0, slash)
        val colon = s.lastIndexOf(':')
        // A non-numeric text after the last colon is left in place, and the label check below then
        // rejects it.
        if (colon >= 0) { val maybePort = s.substring(colon + 1); if (maybePort.toIntOrNull() != null) s = s.substring(0, colon) }
        if (s.startsWith("*.")) s = s.substring(2)
        while (s.startsWith(".")) s = s.substring(1)
        while (s.endsWith(".")) s = s.dropLast(1)
        if (s.isEmpty()) return null
        if (s.length > 253) return null
        if (s.contains("*") || s.contains(" ") || s.contains("\t")) return null
        if (isValidIPv4(s) || isValidIPv6(s)) return null
        s.split(".").also {
            if (it.isEmpty()) return null
            // Labels that are all numeric, such as "1.2.3", are refused so they cannot pass as
            // domains.
            if (it.all { l -> l.toIntOrNull() != null }) return null
            it.forEach { l -> if (l.isEmpty() || l.length > 63 || !LABEL_REGEX.matches(l)) return null }
        }
        return s.lowercase()
    }

    /**
     * A label is 1 to 63 letters, digits or hyphens and cannot start or end with a hyphen.
     */
    private val LABEL_REGEX = Regex("^[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?$")

    private fun normalizeKeyword(raw: String): String? {
        val kw = raw.trim()
        // Keywords keep their original case and must be at least two characters long.
        if (kw.isEmpty() || kw == "*" || kw.length < 2) return null
        if (kw.contains(" ") || kw.contains("\t") || kw.contains("/")) return null
        if (kw.contains("://")) return null
        return kw
    }

    private val IPV4_REGEX = Regex("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$")

    private fun normalizeIPCIDR(raw: String): String? {
        val s = raw.trim(); if (s.isEmpty()) return null
        val parts = s.split("/")
        if (parts.size != 1 && parts.size != 2) return null
        val addr = parts[0]
        fun ok(ip: String): Boolean {
            if (IPV4_REGEX.matches(ip)) return true
            if (ip.contains(':')) return isValidIPv6(ip)
            return false
        }
        if (!ok(addr)) return null
        if (parts.size == 1) return "$addr/" + if (IPV4_REGEX.matches(addr)) "32" else "128"
        val prefix = parts[1].toIntOrNull() ?: return null
        val max = if (IPV4_REGEX.matches(addr)) 32 else 128
        if (prefix < 0 || prefix > max) return null
        return "$addr/$prefix"
    }

    private fun isValidIPv4(s: String): Boolean = IPV4_REGEX.matches(s)

    // Only IPv6 literals contain ':'; anything else would trigger a DNS lookup of a host name
    private fun isValidIPv6(s: String): Boolean {
        if (!s.contains(':')) return false
        // Parse failures return false instead of throwing.
        return try { InetAddress.getByName(s) is Inet6Address } catch (_: Exception) { false }
    }
}
