/*
 * In-memory recharge record, built from raw values, copied from another Recarga, or read from the
 * Realm ModelRecharge; its int status maps to the Realm status strings through stringStatus.
 */
package com.eldelin.qvatelrecargas

import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.STATUS_STRING_FAILED
import com.eldelin.qvatelrecargas.realm.STATUS_STRING_PENDING
import com.eldelin.qvatelrecargas.realm.STATUS_STRING_RECHARGED
import com.eldelin.qvatelrecargas.realm.STATUS_STRING_SCHEDULED
import com.eldelin.qvatelrecargas.realm.STATUS_STRING_UNKNOWN

/**
 * Int codes held in status; STATUS_UNKNOWN, STATUS_NOT_PROCESSED and any other value map to the
 * unknown string.
 */
const val STATUS_PENDING = 0
const val STATUS_FAILED = 1
const val STATUS_SCHEDULED = 2
const val STATUS_RECHARGED = 3
const val STATUS_UNKNOWN = 4
const val STATUS_NOT_PROCESSED = 5

class Recarga {
    /**
     * Stays "0" unless loaded from a ModelRecharge or copied.
     */
    var id = "0"
    @Deprecated("Agrupar por hora") var sendNumber = 0L
    /**
     * Set when built; the model and copy constructors overwrite it with the source's time.
     */
    var realDatetime = System.currentTimeMillis()
    var generalLabel = false
    val number: String
    var price: Float
    var count: Int
    var label: String
    var status: Int
    /**
     * Nested recharges, set only by the six-argument constructor.
     */
    var info: ArrayList<Recarga>? = null

    constructor(number: String, price: Float, count: Int, label: String, status: Int) {
        this.number = number
        this.price = price
        this.count = count
        this.label = label
        this.status = status
    }

    /**
     * Defaults are a count of 1, an empty label and pending status.
     */
    constructor(number: String, price: Float) : this(number, price, 1, "", STATUS_PENDING) {
        realDatetime = System.currentTimeMillis()
        info = null
    }

    constructor(number: String, price: Float, cant: Int, label: String, status: Int, info: ArrayList<Recarga>?) :
            this(number, price, cant, label, status) {
        this.info = info
    }

    constructor(recharge: ModelRecharge) :
            this(recharge.number, recharge.price.toFloat(), recharge.getCount(), recharge.label ?: "", recharge.getStatus()) {
        id = recharge.id
        sendNumber = recharge.sendNumber
        realDatetime = recharge.datetimeReal
    }

    /**
     * The copy keeps id, sendNumber and time but not info or generalLabel, which return to null
     * and false.
     */
    constructor(recharge: Recarga) :
            this(recharge.number, recharge.price, recharge.count, recharge.label, recharge.status) {
        id = recharge.id
        sendNumber = recharge.sendNumber
        realDatetime = recharge.realDatetime
    }

    val stringStatus: String
        get() = when (status) {
            STATUS_RECHARGED -> STATUS_STRING_RECHARGED
            STATUS_PENDING -> STATUS_STRING_PENDING
            STATUS_SCHEDULED -> STATUS_STRING_SCHEDULED
            STATUS_FAILED -> STATUS_STRING_FAILED
            else -> STATUS_STRING_UNKNOWN
        }
}
