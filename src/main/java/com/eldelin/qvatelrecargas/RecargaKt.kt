@file:JvmName("RecargaKt")

package com.eldelin.qvatelrecargas

/**
 * Stored in status and persisted through ModelRecharge, so existing values must not be renumbered.
 */
const val STATUS_PENDING = 0
const val STATUS_FAILED = 1
const val STATUS_SCHEDULED = 2
const val STATUS_RECHARGED = 3
const val STATUS_UNKNOWN = 4
const val STATUS_NOT_PROCESSED = 5
