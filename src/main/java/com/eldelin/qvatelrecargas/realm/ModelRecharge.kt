/*
 * Realm entity for one phone recharge, built from the app's recharge object, API responses, report
 * rows or another ModelRecharge. Every secondary constructor first runs the init defaults and then
 * overwrites only the fields its source supplies, so anything left unset keeps its default. Status
 * is held privately as a Long. It is written either from a numeric code or from Spanish status
 * text that setStatus maps to the shared STATUS_* constants. The top-level FIELD_* and
 * STATUS_STRING_* constants give the property names and the status texts that match these fields.
 */
package com.eldelin.qvatelrecargas.realm

import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.eldelin.qvatelrecargas.STATUS_NOT_PROCESSED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.STATUS_UNKNOWN
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponse
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponseOk
import com.eldelin.qvatelrecargas.gson.ApiReport
import com.eldelin.qvatelrecargas.gson.RechargeNumber
import com.eldelin.qvatelrecargas.utils.cleanPhoneNumber
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

@RealmClass
open class ModelRecharge() : RealmObject() {

    @PrimaryKey
    var id: String
    @Index
    var number: String
    var price: Double
    var datetimeReal: Long
    var label: String?
    private var status: Long
    @Deprecated("Agrupar por hora")
    private var count: Long
    var sendNumber: Long

    /**
     * Defaults: a random id from the UUID's upper bits as text, the creation time in milliseconds,
     * pending status, count 1, price 0 and sendNumber 0.
     */
    init {
        val uuid: UUID = UUID.randomUUID()
        this.id = uuid.mostSignificantBits.toString()
        this.number = ""
        this.datetimeReal = System.currentTimeMillis()
        this.label = ""
        this.status = STATUS_PENDING.toLong()
        this.count = 1
        this.price = 0.0
        this.sendNumber = 0
    }

    /**
     * An incoming id that is empty or "0" is ignored, so the generated id stays.
     */
    constructor(recharge: Recarga) : this() {
        if ( recharge.id.isNotEmpty() && recharge.id != "0" )
            this.id = recharge.id
        this.number = recharge.number
        this.price = recharge.price.toDouble()
        // The source time is multiplied by 1000 to match the millisecond default, for example 1500
        // becomes 1500000.
        this.datetimeReal = recharge.realDatetime * 1000
        this.label = recharge.label
        this.status = recharge.status.toLong()
        this.count = recharge.count.toLong()
        this.sendNumber = recharge.sendNumber
    }

    constructor(recharge: RechargeNumber): this() {
        if ( recharge.id != 0L )
            this.id = recharge.id.toString()
        // Removes the country prefix, so "+5355512345" is stored as "55512345".
        this.number = if (recharge.number.startsWith("+53")) recharge.number.replace("+53", "") else recharge.number
        this.datetimeReal = recharge.date * 1_000
        this.price = recharge.monto.toDouble()
        this.label = recharge.reference
        this.count = 1
        this.setStatus(recharge.status)
    }

    /**
     * Copies every field, including id, so the copy has the same primary key as its source.
     */
    constructor(recharge: ModelRecharge) : this() {
        this.id = recharge.id
        this.number = recharge.number
        this.datetimeReal = recharge.datetimeReal
        this.label = recharge.label
        this.status = recharge.status
        this.count = recharge.count
        this.price = recharge.price
        this.sendNumber = recharge.sendNumber
    }

    /**
     * Only a successful response gives an id, and datetimeReal keeps the creation time. The count
     * argument goes into sendNumber, not count.
     */
    constructor(response: ApiRechargeResponse, count: Long, label: String, price: Float) : this() {
        if ( response is ApiRechargeResponseOk )
            this.id = response.id_recarga
        this.number = cleanPhoneNumber(response.destino)
        this.label = label
        this.setStatus(response.estado)
        this.price = price.toDouble()
        this.sendNumber = count
    }

    @Deprecated("Agrupar por hora")
    constructor(recarga: Recarga, count: Long, label: String, price: Float) : this() {
        this.number = cleanPhoneNumber(recarga.number)
        this.label = label
        this.setStatus(recarga.status)
        this.price = price.toDouble()
        this.sendNumber = count
    }

    /**
     * Leaves id random, count at 1 and sendNumber at 0.
     */
    constructor(recarga: Recarga, label: String, price: Float) : this() {
        this.number = cleanPhoneNumber(recarga.number)
        this.label = label
        this.setStatus(recarga.status)
        this.price = price.toDouble()

    }

    constructor(recarga: ApiReport.ReportNumber): this() {
        // The id is rejected when it is null, empty, the literal text "null" or "0".
        if ( recarga.id != null && recarga.id.isNotEmpty() && recarga.id != "null" && recarga.id != "0" )
            this.id = recarga.id
        this.number = cleanPhoneNumber(recarga.destino)
        this.datetimeReal = recarga.fecha * 1_000
        this.price = recarga.monto.toDouble()
        this.label = recarga.referencia
        this.setStatus(recarga.estado)
    }

    /**
     * Matching is exact and case-sensitive. For example "recargado" or "Desconocido" falls through
     * to STATUS_UNKNOWN.
     */
    fun setStatus(status: String) {
        this.status = when (status) {
            STATUS_STRING_RECHARGED -> STATUS_RECHARGED
            STATUS_STRING_FAILED -> STATUS_FAILED
            STATUS_STRING_SCHEDULED -> STATUS_SCHEDULED
            STATUS_STRING_PENDING -> STATUS_PENDING
            STATUS_STRING_NOT_PROCESSED -> STATUS_NOT_PROCESSED
            else -> STATUS_UNKNOWN
        }.toLong()
    }
    /**
     * The number is stored without checking it against the known STATUS_* codes.
     */
    fun setStatus(status: Int) {
        this.status = status.toLong()
    }
    /**
     * Narrows the stored Long back to Int for callers.
     */
    fun getStatus() = this.status.toInt()

    fun setCount(count: Int) {
        this.count = count.toLong()
    }
    fun getCount() = this.count.toInt()

    @Deprecated("Agrupar por hora")
    fun setSendNumber(consecutive: Int) {
        this.sendNumber = consecutive.toLong()
    }
    @Deprecated("Agrupar por hora")
    fun getSendNumber() = this.sendNumber.toInt()

    /**
     * Compares against the widened constant because status is stored as a Long.
     */
    fun isScheduled() = this.status == STATUS_SCHEDULED.toLong()

}

/**
 * These must equal the property names above for Realm queries to resolve. sendNumber has no
 * constant here.
 */
const val FIELD_ID: String = "id"
const val FIELD_NUMBER: String = "number"
const val FIELD_DATETIME_REAL: String = "datetimeReal"
const val FIELD_LABEL: String = "label"
const val FIELD_STATUS: String = "status"
const val FIELD_COUNT: String = "count"
const val FIELD_PRICE: String = "price"

/**
 * These are the texts setStatus compares against.
 */
const val STATUS_STRING_RECHARGED: String = "Recargado"
const val STATUS_STRING_FAILED: String = "Fallida"
const val STATUS_STRING_SCHEDULED: String = "Programada"
const val STATUS_STRING_PENDING: String = "Pendiente"
const val STATUS_STRING_NOT_PROCESSED: String = "Sin Procesar"
const val STATUS_STRING_UNKNOWN: String = "Desconocido"
