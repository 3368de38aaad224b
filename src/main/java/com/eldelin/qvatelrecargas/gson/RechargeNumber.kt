/*
 * Describes one phone recharge entry, and can be built directly from a Recarga's number, label,
 * price, realDatetime and stringStatus.
 */
package com.eldelin.qvatelrecargas.gson

import com.eldelin.qvatelrecargas.Recarga
import java.util.UUID

class RechargeNumber(val id: Long, val number: String, val reference: String, val monto: Int, val date: Long, val status: String) {
    /**
     * The id is the upper 64 bits of a fresh random UUID, so converting the same Recarga twice
     * yields different ids.
     */
    constructor(recharge: Recarga) : this(UUID.randomUUID().mostSignificantBits, recharge.number, recharge.label, recharge.price.toInt(), recharge.realDatetime, recharge.stringStatus)
}
