/*
 * NodeInfo holds one node's connection settings, built from a JSON object by fromJson. Top-level
 * keys fill the node's own server fields. SaaS and main-proxy settings come only from the first
 * element of the "saas" array. Any missing value becomes an empty string, zero, false or "trojan".
 * The computed flags classify the node by its type string and by whether each proxy endpoint has
 * both a host and a positive port.
 */
package com.brametra.wanflow.model

import org.json.JSONObject

data class NodeInfo(
    val id: String,
    val name: String,
    val type: String,
    val country: String,
    val remarks: String,
    val server: String,
    val port: Int,
    val username: String,
    val password: String,
    val cipher: String,
    val udp: Boolean,
    val saasId: String,
    val endDate: String,
    val appMatch: Int,
    val ifChain: Boolean,
    val ruleIds: List<Int>,
    val mainProxyIp: String,
    val mainProxyPort: Int,
    val mainProxyPassword: String,
    val mainProxyUsername: String,
    val mainProxyProtocol: String
) {
    val isSiteMode: Boolean get() = type == "site"
    /**
     * An explicit empty type counts as default too, not only the "default" fallback that fromJson
     * applies to a missing key.
     */
    val isDefaultMode: Boolean get() = type == "default" || type.isEmpty()
    /**
     * Both parts are required, so the zero port that fromJson uses for a missing key makes this
     * false even when an IP is present.
     */
    val hasMainProxy: Boolean get() = mainProxyIp.isNotEmpty() && mainProxyPort > 0
    val hasSubProxy: Boolean get() = server.isNotEmpty() && port > 0

    companion object {
        /**
         * Reduces mixed encodings to 0 or 1: true, any number whose toInt is 1 (1.9 truncates to
         * 1), and "1" or "true" in any case give 1. Null, 2, "yes" and other values give 0.
         */
        private fun parseAppMatch(raw: Any?): Int {
            return when (raw) {
                is Boolean -> if (raw) 1 else 0
                is Number -> if (raw.toInt() == 1) 1 else 0
                is String -> if (raw == "1" || raw.equals("true", ignoreCase = true)) 1 else 0
                else -> 0
            }
        }

        fun fromJson(json: JSONObject): NodeInfo {
            val saas = json.optJSONArray("saas")

            // Parse SaaS fields from first element (if any)
            var saasId = ""
            var endDate = ""
            var appMatch = 0
            var ifChain = false
            var ruleIds = emptyList<Int>()
            var mpIp = ""
            var mpPort = 0
            var mpPassword = ""
            var mpUsername = ""
            // Stays "trojan" even when no proxy_connection exists, so check hasMainProxy rather
            // than the protocol to see whether a main proxy is configured.
            var mpProtocol = "trojan"

            // Only index 0 is read; any later SaaS entries are ignored.
            if (saas != null && saas.length() > 0) {
                val saasObj = saas.getJSONObject(0)
                saasId = saasObj.optString("id", "")
                endDate = saasObj.optString("end_date", "")
                appMatch = parseAppMatch(saasObj.opt("app_match"))
                ifChain = saasObj.optBoolean("ifchain", false)

                val ruleIdsJson = saasObj.optJSONArray("rule_ids")
                ruleIds = if (ruleIdsJson != null) {
                    // getInt throws JSONException for an element that cannot be read as an int,
                    // which aborts the whole parse.
                    List(ruleIdsJson.length()) { ruleIdsJson.getInt(it) }
                } else {
                    emptyList()
                }

                val proxyConn = saasObj.optJSONObject("proxy_connection")
                if (proxyConn != null) {
                    mpIp = proxyConn.optString("public_ip", "")
                    mpPort = proxyConn.optInt("port", 0)
                    mpPassword = proxyConn.optString("password", "")
                    mpUsername = proxyConn.optString("username", "")
                    mpProtocol = proxyConn.optString("protocol", "trojan")
                }
            }

            return NodeInfo(
                id = json.optString("id", ""),
                name = json.optString("name", ""),
                type = json.optString("type", "default"),
                country = json.optString("country", ""),
                remarks = json.optString("remarks", ""),
                server = json.optString("server", ""),
                port = json.optInt("port", 0),
                username = json.optString("username", ""),
                password = json.optString("password", ""),
                cipher = json.optString("cipher", ""),
                udp = json.optBoolean("udp", false),
                saasId = saasId,
                endDate = endDate,
                appMatch = appMatch,
                ifChain = ifChain,
                ruleIds = ruleIds,
                mainProxyIp = mpIp,
                mainProxyPort = mpPort,
                mainProxyPassword = mpPassword,
                mainProxyUsername = mpUsername,
                mainProxyProtocol = mpProtocol
            )
        }
    }
}
