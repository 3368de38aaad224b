@file:JvmName("MainApplicationKt")

package com.eldelin.qvatelrecargas

/**
 * File name of the default Realm database.
 */
const val REALM_NAME = "data.realm"
