@file:JvmName("MainActivityKt")

package com.eldelin.qvatelrecargas

/**
 * Request code passed with READ_CONTACTS and checked in onRequestPermissionsResult.
 */
const val PERMISSION_REQUEST: Int = 234

/**
 * Tags are used both when adding fragments and when finding them again, so they must stay
 * distinct.
 */
const val FRAGMENT_MAIN_TAG = "FRAGMENT_MAIN_TAG"
const val FRAGMENT_SETTINGS_TAG = "FRAGMENT_SETTINGS_TAG"
const val FRAGMENT_HISTORY_TAG = "FRAGMENT_HISTORY_TAG"
const val FRAGMENT_AUTOCOMPLETE_TAG = "FRAGMENT_AUTOCOMPLETE_TAG"

const val AUTOCOMPLETE_WORDS = "AUTOCOMPLETE_WORDS"
