package com.eldelin.qvatelrecargas.utilsx

import com.eldelin.qvatelrecargas.Recarga

/**
 * Copy of the last batch handed to a send, taken before any network call, so a failed send
 * does not lose it.
 */
var lastBackup: ArrayList<Recarga> = ArrayList()
    /**
     * Only backup() can replace it.
     */
    private set

fun backup(recharges: ArrayList<Recarga>) {
    // A new list of new Recarga objects, so the caller can clear its list without emptying the
    // backup.
    lastBackup = ArrayList(recharges.map { Recarga(it) })
}
