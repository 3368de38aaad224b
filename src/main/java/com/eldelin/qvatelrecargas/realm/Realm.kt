package com.eldelin.qvatelrecargas.realm

import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.gson.RechargeNumber
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

/**
 * Realm database functions
 */

fun writeRecharge(recharge: ModelRecharge?) {
    // A null recharge is ignored and nothing is written.
    recharge?.let {
        writeRecharge(it, false)
    }
}

fun writeRecharge(recharge: ModelRecharge, editConsecutive: Boolean) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    // insertOrUpdate overwrites an existing object with the same primary key instead of adding a
    // second one.
    realm.insertOrUpdate(recharge)
    realm.commitTransaction()
    realm.close()
}

/**
 * Write an array of recharges into Realm database.
 * @param recharges Array of recharges.
 */
fun writeRecharge(recharges: ArrayList<ModelRecharge>) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    for (recharge in recharges) {
        // This lookup runs inside the open transaction, so it also sees rows inserted earlier in
        // this loop.
        val currentRecharge = getRecharge(realm, recharge.id)
        if (currentRecharge != null) {
            // Rows already stored keep their saved send number and real datetime, so rewriting a
            // recharge does not reset them.
            recharge.sendNumber = currentRecharge.sendNumber
            recharge.datetimeReal = currentRecharge.datetimeReal
        }
        realm.insertOrUpdate(recharge)
    }
    realm.commitTransaction()
    realm.close()
}

/**
 * Write the array of recharges in a Realm database.
 * @param recharges Array of [RechargeNumber]
 * @param sendNumber Number that send the CCs.
 */
fun writeRecharge(recharges: Array<out RechargeNumber?>, sendNumber: Long) {
    // Write to the realm database
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    for (rechargeNumber in recharges) {
        if (rechargeNumber != null) {
            val model = ModelRecharge(rechargeNumber)

            // Existing ids keep their first sender and first-seen time. Only new ids take
            // sendNumber and the current time in milliseconds. A duplicate id later in the array
            // copies from the first one.
            val currentRecharge = getRecharge(realm, model.id)
            if (currentRecharge != null) {
                model.sendNumber = currentRecharge.sendNumber
                model.datetimeReal = currentRecharge.datetimeReal
            } else {
                model.sendNumber = sendNumber
                model.datetimeReal = System.currentTimeMillis()
            }

            realm.insertOrUpdate(model)
        }
    }
    // One commit covers the whole array.
    realm.commitTransaction()
    realm.close()
}

/**
 * Convert the Recarga object into Realm [ModelRecharge] and save into database.
 */
fun writeRecharge(recharges: ArrayList<Recarga>, sendNumber: Long) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    for (recharge in recharges) {
        val model = ModelRecharge(recharge)
        val currentRecharge = getRecharge(realm, model.id)
        if (currentRecharge != null) {
            model.sendNumber = currentRecharge.sendNumber
            model.datetimeReal = currentRecharge.datetimeReal
        } else {
            model.sendNumber = sendNumber
            model.datetimeReal = System.currentTimeMillis()
        }
        realm.insertOrUpdate(model)
    }
    realm.commitTransaction()
    realm.close()
}

/**
 * Save into database using sendNumber = 0.
 * @param recharges Array of [RechargeNumber]
 */
fun writeRecharge(recharges: Array<RechargeNumber?>) = writeRecharge(recharges, 0)

/**
 * Search a recharge in the database.
 * @param number Number by which the query has to be done, Could be "send number" or "receive number".
 * @return Return recharges found.
 */
fun getRecharge(number: String) = getRecharge(number, true)

/**
 * Search a recharge in the database.
 * @param number Number by which the query has to be done, Could be "send number" or "receive number".
 * @return Return recharges found.
 */
fun getRecharge(number: String, showErrors: Boolean): ArrayList<Recarga> {
    val realm = Realm.getDefaultInstance()
    // Exact match on number. The result is empty when nothing matches.
    val search = realm.where(ModelRecharge::class.java).equalTo("number", number).findAll()
    val result = arrayListOf<Recarga>()
    search.forEach {
        val recarga = Recarga(it)
        if (showErrors) {
            result.add(recarga)
        } else {
            // With showErrors false, a recharge is kept only if its status counts as OK or isToday
            // accepts its real datetime.
            if (isRechargeOk(recarga.status) || isToday(recarga.realDatetime))
                result.add(Recarga(it))
        }
    }
    // The Recarga copies are built before close, because managed Realm objects cannot be read
    // after their instance closes.
    realm.close()
    return result
}

/**
 * Get all recharges.
 * @return Return an array with all recharges.
 */
fun getAllRecharge() = getAllRecharge(true)

/**
 * Get all recharges.
 * @return Return an array with all recharges.
 */
fun getAllRecharge(showErrors: Boolean): ArrayList<Recarga> {
    val realm = Realm.getDefaultInstance()
    // Newest first by datetimeReal.
    val search = realm.where(ModelRecharge::class.java).sort("datetimeReal", Sort.DESCENDING).findAll()
    val result = arrayListOf<Recarga>()
    search.forEach {
        val recarga = Recarga(it)
        if (showErrors) {
            result.add(recarga)
        } else {
            if (isRechargeOk(recarga.status) || isToday(recarga.realDatetime))
                result.add(recarga)
        }
    }
    realm.close()
    return result
}

/**
 * Compares now with time, both in milliseconds. For example, now 1,700,000,000,000 and time
 * 1,699,950,000,000 differ by 50,000,000, which is within 86,400,000 (a day), so the result is
 * true. Any time later than now also gives true.
 */
private fun isToday(time: Long): Boolean = (System.currentTimeMillis() - time <= 86400000)

// FIXME Convert this to extension or convert the class?
fun getModelRecharge(id: String): ModelRecharge? {
    var result: ModelRecharge? = null
    val realm = Realm.getDefaultInstance()
    val recharge = getRecharge(realm, id)
    if (recharge != null) {
        // Returns null when no row has this id. The model is built while the instance is still
        // open.
        result = ModelRecharge(recharge)
    }
    realm.close()
    return result
}

/**
 * Delete all successfully or failed recharges.
 */
fun cleanHistory() = cleanHistory(false)

/**
 * Delete all successfully or failed recharges.
 * @param removeUnknown Delete all recharges with unknown status.
 */
fun cleanHistory(removeUnknown: Boolean) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    // Reference point 86,400,000 ms (24 hours) before now.
    val ref = System.currentTimeMillis() - 86400000
    if (!removeUnknown) {
        // Deletes every row whose status is not 0, plus status-0 rows older than ref. Status-0
        // rows newer than ref are kept.
        realm.where(ModelRecharge::class.java).notEqualTo("status", STATUS_PENDING)
                .or().equalTo("status", STATUS_PENDING).and().lessThan("datetimeReal", ref)
                .findAll()
                .deleteAllFromRealm()
    } else {
        // With removeUnknown true, every recharge row is deleted.
        realm.where(ModelRecharge::class.java).findAll().deleteAllFromRealm()
    }
    realm.commitTransaction()
    realm.close()
}

/**
 * Remove a recharge from the database.
 * @param id Id that identify the recharge.
 */
fun removeRecharge(id: String) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    // An unknown id deletes nothing, but an empty transaction is still committed.
    val model = realm.where(ModelRecharge::class.java).equalTo("id", id).findFirst()
    model?.deleteFromRealm()
    realm.commitTransaction()
    realm.close()
}

/**
 * Update the recharge status on database.
 * @param id Id that identify the recharge.
 * @param status New status of the recharge.
 */
fun updateStatus(id: String, status: String, time: Long) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    val model = getRecharge(realm, id)
    model?.let {
        // A time of 100 or less leaves datetimeReal unchanged. A larger time is multiplied by
        // 1000, e.g. 1,700,000,000 becomes 1,700,000,000,000.
        if (time > 100) {
            model.datetimeReal = time * 1000
        }
        model.setStatus(status)
        realm.insertOrUpdate(model)
    }
    realm.commitTransaction()
    realm.close()
}

/**
 * Remove recharges with unknown status.
 * @param removeUnknown Remove all unknown status if true, If false just remove those older than one day.
 */
fun cleanUnknown(removeUnknown: Boolean) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    if (removeUnknown) {
        realm.where(ModelRecharge::class.java).equalTo("status", STATUS_PENDING).findAll().deleteAllFromRealm()
    } else {
        // Reference point 86,400,000 ms (24 hours) before now, as datetimeReal is in milliseconds.
        val ref = System.currentTimeMillis() - 86400000
        realm.where(ModelRecharge::class.java).equalTo("status", STATUS_PENDING).and().lessThan("datetimeReal", ref)
                .findAll()
                .deleteAllFromRealm()
    }
    realm.commitTransaction()
    realm.close()
}

private fun getRecharge(realm: Realm, id: String): ModelRecharge? {
    // Returns the first match, or null when there is none. The result is a managed object, valid
    // only while the given realm stays open.
    val search = realm.where(ModelRecharge::class.java).equalTo("id", id).findAll()
    for (recarga in search) {
        return recarga
    }
    return null
}

fun getAutocompleteWords(): ArrayList<String> {
    val realm = Realm.getDefaultInstance()
    val search: RealmResults<ModelAutocomplete> = realm.where(ModelAutocomplete::class.java)
            .sort("word", Sort.ASCENDING).findAll()
    val result = arrayListOf<String>()
    for (model: ModelAutocomplete in search) {
        result.add(model.word)
    }
    realm.close()
    return result
}

fun cleanWords() {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    realm.where(ModelAutocomplete::class.java).findAll().deleteAllFromRealm()
    realm.commitTransaction()
    realm.close()
}

fun removeWord(word: String) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    val model = realm.where(ModelAutocomplete::class.java).equalTo("word", word).findFirst()
    model?.deleteFromRealm()
    realm.commitTransaction()
    realm.close()
}

fun addWord(word: String) {
    val model = ModelAutocomplete(word)
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    realm.insertOrUpdate(model)
    realm.commitTransaction()
    realm.close()
}

private fun isRechargeOk(status: Int): Boolean {
    // Statuses 0, 2 and 3 count as OK when filtering out errors.
    return (status == STATUS_PENDING) || (status == STATUS_SCHEDULED) || (status == STATUS_RECHARGED)
}
