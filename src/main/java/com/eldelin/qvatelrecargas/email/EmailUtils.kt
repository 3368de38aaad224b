/*
 * Routes incoming email replies, grouped by action name, to handlers that Base64-decode each
 * message, parse the JSON with Gson, and write the resulting recharge records through the realm
 * helpers. The recharge and report handlers collect non-empty error strings into the returned list
 * for display. The cancel and status handlers change one stored recharge per reply and add no
 * messages. Report handling rebuilds the history: it clears it, keeps only the newest report,
 * orders its phones by time and numbers them in send batches.
 */
package com.eldelin.qvatelrecargas.email

import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.google.gson.Gson
import com.eldelin.qvatelrecargas.gson.ActionCancel
import com.eldelin.qvatelrecargas.gson.Recharge
import com.eldelin.qvatelrecargas.gson.RechargeNumber
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.cleanHistory
import com.eldelin.qvatelrecargas.realm.getModelRecharge
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.utils.decode64

private const val TEST_EMAIL = "{\"action\":\"getReport\",\"phones\":[{\"id\":null,\"number\":\"+5350000001\",\"reference\":null,\"monto\":20,\"date\":1553739264,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000002\",\"reference\":null,\"monto\":20,\"date\":1553739267,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000003\",\"reference\":null,\"monto\":20,\"date\":1553739270,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000004\",\"reference\":null,\"monto\":20,\"date\":1553739273,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000005\",\"reference\":null,\"monto\":20,\"date\":1553739277,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000006\",\"reference\":null,\"monto\":20,\"date\":1553739280,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000007\",\"reference\":null,\"monto\":20,\"date\":1553739283,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000008\",\"reference\":null,\"monto\":20,\"date\":1553739286,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000009\",\"reference\":null,\"monto\":20,\"date\":1553739290,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000010\",\"reference\":null,\"monto\":20,\"date\":1553739293,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000011\",\"reference\":null,\"monto\":20,\"date\":1553741109,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000012\",\"reference\":null,\"monto\":20,\"date\":1553741113,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000013\",\"reference\":null,\"monto\":20,\"date\":1553741116,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000014\",\"reference\":null,\"monto\":20,\"date\":1553741119,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000015\",\"reference\":null,\"monto\":20,\"date\":1553741122,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000016\",\"reference\":null,\"monto\":20,\"date\":1553741125,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000017\",\"reference\":null,\"monto\":20,\"date\":1553741128,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000018\",\"reference\":null,\"monto\":20,\"date\":1553741132,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000019\",\"reference\":null,\"monto\":20,\"date\":1553741136,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000020\",\"reference\":null,\"monto\":20,\"date\":1553741139,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000021\",\"reference\":null,\"monto\":20,\"date\":1553741142,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000022\",\"reference\":null,\"monto\":20,\"date\":1553741145,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000023\",\"reference\":null,\"monto\":20,\"date\":1553741149,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000024\",\"reference\":null,\"monto\":20,\"date\":1553741152,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000025\",\"reference\":null,\"monto\":20,\"date\":1553741155,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000026\",\"reference\":null,\"monto\":20,\"date\":1553741158,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000027\",\"reference\":null,\"monto\":20,\"date\":1553741161,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000028\",\"reference\":null,\"monto\":20,\"date\":1553741164,\"status\":\"Fallida\"},{\"id\":null,\"number\":\"+5350000029\",\"reference\":null,\"monto\":20,\"date\":1553827568,\"status\":\"Fallida\"},{\"id\":\"-4172683765357197575\",\"number\":\"+5350000030\",\"reference\":\"\",\"monto\":20,\"date\":1554160404,\"status\":\"Fallida\"},{\"id\":\"2937152821913405308\",\"number\":\"+5350000031\",\"reference\":\"general\",\"monto\":20,\"date\":1554160404,\"status\":\"Fallida\"},{\"id\":\"8931416070797083861\",\"number\":\"+5350000000\",\"reference\":\"cliente\",\"monto\":20,\"date\":1554333204,\"status\":\"Recargado\"}],\"reference\":\"\",\"update\":true,\"error\":\"\",\"date\":1554338731}"

/**
 * Maneja los correos recibidos
 * actualiza el historial de recargas
 */
fun getEmails(emails: Map<String, ArrayList<String>>): ArrayList<String> {
    // Gathers messages from every handler in map iteration order; keys other than the four actions
    // below are ignored and add nothing.
    val toast = ArrayList<String>()
    emails.forEach { entry ->
        when (entry.key) {
            "recharge" -> {
                toast.addAll(processRechargeResponse(entry.value))
            }
            "getReport" -> {
                toast.addAll(processReportResponse(entry.value))
            }
            "getStatus" -> {
                toast.addAll(processStatus(entry.value))
            }
            "cancel" -> {
                toast.addAll(processCancel(entry.value))
            }
        }
    }
    return toast
}

/**
 * Treats an empty error the same as a missing one, so "" yields null and callers only see real
 * messages.
 */
fun getError(recharge: Recharge): String? {
    val value = recharge.error
    return if (value != null && value.isNotEmpty())
        value
    else
        null
}

/**
 * For each reply with success == 1 and a non-empty id, looks up the stored recharge, marks it
 * STATUS_FAILED and writes it back. The returned list is never filled.
 */
fun processCancel(responses: ArrayList<String>): ArrayList<String> {
    val toast = ArrayList<String>()
    for (encoded in responses) {
        val response = decode64(encoded)
        val reply = Gson().fromJson(response, ActionCancel::class.java)
        if (reply.success == 1) {
            var model: ModelRecharge? = null
            if (reply.id.isNotEmpty()) {
                model = getModelRecharge(reply.id)
                model?.setStatus(STATUS_FAILED)
            }
            // An id with no stored recharge leaves model null, so nothing is written for that
            // reply.
            if (model != null)
                writeRecharge(model)
        }
    }
    return toast
}

/**
 * Works like processCancel but without the success check, and copies the server's status onto the
 * stored recharge instead of forcing a failure.
 */
fun processStatus(responses: ArrayList<String>): ArrayList<String> {
    val toast = ArrayList<String>()
    for (encoded in responses) {
        val response = decode64(encoded)
        val reply = Gson().fromJson(response, ActionCancel::class.java)
        var model: ModelRecharge? = null
        if (reply.id.isNotEmpty()) {
            model = getModelRecharge(reply.id)
            model?.setStatus(reply.status)
        }
        if (model != null)
            writeRecharge(model)
    }
    return toast
}

// maneja las respuestas del reporte enviadas por el servidor
fun processReportResponse(responses: ArrayList<String>): ArrayList<String> {
    val toast = ArrayList<String>()
    val recharges = ArrayList<Recharge>()
    for (encoded in responses) {
        val response = decode64(encoded)
        val recharge = Gson().fromJson(response, Recharge::class.java)
        // An error does not stop the reply from being kept, so its phones can still be used if it
        // turns out to be the newest report.
        val error = getError(recharge)
        if (error != null && error.isNotEmpty())
            toast.add(error)
        recharges.add(recharge)
    }
    // Ascending by date, so the last element is the newest report.
    recharges.sortWith(Comparator { o1, o2 ->
        when {
            o1.date > o2.date -> 1
            o1.date == o2.date -> 0
            else -> -1
        }
    })
    // Needs at least one response, because an empty list makes this index -1. Phones from older
    // reports are dropped; those reports only contribute their errors.
    val lastRecharge = recharges[recharges.size - 1]
    val phones: ArrayList<ModelRecharge?> = ArrayList()
    for (phone in lastRecharge.phones) {
        // Null entries in the phones array are skipped.
        if (phone != null)
            phones.add(ModelRecharge(phone))
    }
    // Ascending by datetimeReal, which the batch numbering below depends on.
    phones.sortWith(Comparator { o1, o2 ->
        when {
            o1!!.datetimeReal > o2!!.datetimeReal -> 1
            o1.datetimeReal == o2.datetimeReal -> 0
            else -> -1
        }
    })

    // Clears the history before writing, so afterwards it holds only this report's phones.
    cleanHistory()
    // cur starts at 0, so the first phone always opens batch 1 when its time is above 60.
    var cur = 0L
    var sendCount = 0

    // agrupa en el mismo envio las recargas separadas por 60 o menos
    phones.forEach { modelRecharge ->
        if ((modelRecharge!!.datetimeReal - cur) > 60) {
            cur = modelRecharge.datetimeReal
            sendCount += 1
        }
        modelRecharge.sendNumber = sendCount.toLong()
        writeRecharge(modelRecharge)
    }
    return toast
}

// maneja las respuestas de las recargas enviadas por el servidor
fun processRechargeResponse(responses: ArrayList<String>): ArrayList<String> {
    val toast = ArrayList<String>()
    val recharges = ArrayList<Recharge>()
    for (encoded in responses) {
        val response = decode64(encoded)
        val recharge = Gson().fromJson(response, Recharge::class.java)
        val error = getError(recharge)
        if (error != null && error.isNotEmpty())
            toast.add(error)
        recharges.add(recharge)
    }
    // Oldest first, so each response's phones are written in the order the server dated them.
    recharges.sortWith(Comparator { o1, o2 ->
        when {
            o1.date > o2.date -> 1
            o1.date == o2.date -> 0
            else -> -1
        }
    })
    for (recharge in recharges) {
        // An IllegalArgumentException is printed and the loop goes on with the next response. The
        // phones after the failing one in that same response are not written.
        try {
            updateRecharges(recharge.phones, true)
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        }
    }
    return toast
}

/**
 * Wraps each non-null number in a ModelRecharge and hands it to writeRecharge, passing
 * editConsecutive through unchanged.
 */
fun updateRecharges(numbers: Array<out RechargeNumber?>, editConsecutive: Boolean) {

    for (number in numbers) {
        if (number == null) continue
        val modelRecharge = ModelRecharge(number)
        writeRecharge(modelRecharge, editConsecutive)
    }
}
