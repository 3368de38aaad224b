/*
 * Defines the action names sent in requests and a request body that bundles a token, an action, a
 * date and phone entries. At construction, the token and date are concatenated, hashed with SHA-1
 * and turned into lowercase hex by hashString.
 */
package com.eldelin.qvatelrecargas.gson

import com.eldelin.qvatelrecargas.Recarga
import java.security.MessageDigest

const val ACTION_RECHARGE = "recharge"
const val ACTION_CANCEL = "cancel"
const val ACTION_STATUS = "getStatus"
const val ACTION_REPORT = "getReport"
const val ACTION_BALANCE = "getBalance"

/**
 * Digests the string's bytes (UTF-8 by Kotlin default) with the named MessageDigest algorithm and
 * hex-encodes the result.
 */
fun hashString(type: String, input: String): String {
    val HEX_CHARS = "0123456789ABCDEF"
    val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
        val i = it.toInt()
        // Bytes are signed, so the masks keep each index in 0..15; for example byte 0xAB becomes
        // -85, -85 shr 4 is -6, and -6 and 0x0f is 10, giving 'A'.
        result.append(HEX_CHARS[i shr 4 and 0x0f])
        result.append(HEX_CHARS[i and 0x0f])
    }

    // Two hex characters per byte, so SHA-1 yields 40 lowercase characters.
    return result.toString().toLowerCase()
}

class Recharge(var token: String, var action: String, var date: String, var phones: Array<RechargeNumber>) {

    var error: String? = null

    /**
     * Computed once from the constructor values, so later reassigning token or date leaves it
     * unchanged.
     */
    private val code = hashString("SHA-1", token + date)

    constructor(token: String, action: String, date: String, phones: ArrayList<Recarga>) : this(token, action, date, arrayOf()) {
        // Replaces the empty placeholder array with one RechargeNumber per Recarga, in list order.
        this.phones = Array(phones.size) { RechargeNumber(phones[it]) }
    }
}
