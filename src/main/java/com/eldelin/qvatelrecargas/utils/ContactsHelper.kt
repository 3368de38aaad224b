/*
 * Two top-level helpers query the Android contacts provider. One maps a phone number to a
 * contact's display name. The other maps a row id in the phone data table to its stored number.
 * Each opens a cursor, reads at most the first row and closes the cursor through `use`.
 */
package com.eldelin.qvatelrecargas.utils

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

fun getContactName(context: Context, phoneNumber: String): String {

    // Uri.encode escapes characters such as '+' and spaces, so the number forms a single path
    // segment of the lookup URI.
    val uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(phoneNumber)
    )

    val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

    // Stays empty when the query returns null or no contact matches.
    var contactName = ""

    // When several contacts match, only the first row's name is used.
    context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->

        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0)
        }
    }

    return contactName
}

fun getNumberByID(context: Context, id: String?): String? {


    // Null or empty ids return null without touching the provider.
    if (id.isNullOrEmpty()) {
        return null
    }
    var number: String? = null

    // If permission is missing, the SecurityException is printed and the function returns null
    // rather than throwing.
    val cursor = try {
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone._ID + "=?",
            arrayOf(id),
            null
        )
    } catch (e: SecurityException) {
        e.printStackTrace()
        return null
    }
    cursor?.use {
        if ((it.count > 0)) {

            if (it.moveToFirst()) {

                // Only the first matching row is read, and number stays null when no row matches.
                number = it.getString(
                    it.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                )
            }
        }
    }


    return number
}
