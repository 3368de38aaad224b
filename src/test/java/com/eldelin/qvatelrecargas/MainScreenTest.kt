/*
 * Robolectric tests for the main screen of MainActivity. They add numbers by typing, by picking a
 * contact and by pasting, then work each row's count, price, comment, remove and info dialogs.
 * They also cover the global comment and remove-all actions, the about dialog, the contacts
 * permission, and the plain number-parsing functions. Most tests check the adapter's recargas
 * list, which rows() turns into compact strings, and some also check snackbars or dialog views.
 */
package com.eldelin.qvatelrecargas

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eldelin.qvatelrecargas.adapters.AdapterRecarga
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.addWord
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.cleanPhoneNumber
import com.eldelin.qvatelrecargas.utils.getAllNumbers
import com.eldelin.qvatelrecargas.utils.isValidPhone
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** The main screen's list, the about dialog and the contacts permission. */
class MainScreenTest : AppTest() {

    /**
     * Runs before every test, so each test starts with isEmailConfigured false no matter what an
     * earlier test stored in AppPreferences.
     */
    @Before
    fun apiAccount() {
        AppPreferences.isEmailConfigured = false
    }

    /**
     * The cast fails with ClassCastException if the recycler holds any other adapter, so a wrong
     * screen fails the test at once.
     */
    private fun MainActivity.adapter() = findViewById<RecyclerView>(R.id.recarga_recycler).adapter as AdapterRecarga

    /**
     * Each row becomes number, "x" and count, "@" and price cut to an Int, then ":" and label. For
     * example, number 51234567 with count 2, price 20.0 and an empty label reads "51234567x2@20:".
     */
    private fun MainActivity.rows() = adapter().recargas.map { "${it.number}x${it.count}@${it.price.toInt()}:${it.label}" }

    /**
     * Finds the recycler row whose R.id.number view shows the given number, then a child of that
     * row. The !! turns a missing row into a NullPointerException.
     */
    private fun MainActivity.rowButton(number: String, id: Int) = row(R.id.recarga_recycler, R.id.number, number)!!.findViewById<View>(id)

    private fun MainActivity.bottom(id: Int) {
        findViewById<View>(R.id.navigation).findViewById<View>(id).performClick()
        idleUntil { true }
    }

    @Test
    fun typedNumbersAreCleanedRefusedOrCounted() {
        // Fixes the price new rows get, so that the expected row string below can read "@20".
        AppPreferences.defaultPrice = "20"
        val main = openMain()
        // The "+53" country prefix is dropped, so this adds the row 51234567.
        main.addNumber("+5351234567")
        main.addNumber("12345")
        // Only 5 digits, so the number is refused with the invalid_number snackbar and left in the
        // field for editing.
        assertEquals(main.getString(R.string.invalid_number), main.snackbar())
        assertEquals("12345", main.findViewById<EditText>(R.id.number).text.toString())
        main.type(R.id.number, "51234567")
        // The Done key adds the number the same way as addNumber.
        main.findViewById<EditText>(R.id.number).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The same number twice makes one row with count 2, not two rows.
        assertEquals(listOf("51234567x2@20:"), main.rows())
    }

    @Test
    fun pickedContactAddsItsNumber() {
        val main = openMain()
        // A single-row fake cursor: contact id 7 with a number that holds a space.
        val phones = RoboCursor().apply {
            setColumnNames(listOf(Phone._ID, Phone.NUMBER))
            setResults(arrayOf(arrayOf<Any>(7, "5765 4321")))
        }
        shadowOf(main.contentResolver).setCursor(Phone.CONTENT_URI, phones)
        main.click(R.id.contact_button)
        // The contact button must start an ACTION_PICK activity for a result. The result sent back
        // points at that contact's URI, Phone.CONTENT_URI plus "/7".
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
        // The row appears only after the result is handled, so the test waits for it.
        idleUntil { main.rows().isNotEmpty() }
        // The space in "5765 4321" is gone from the stored number.
        assertEquals("57654321", main.adapter().recargas.single().number)
    }

    @Test
    fun pasteAddsEveryNumberAndTellsWhenThereIsNone() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val main = openMain()
        // Text with two numbers among words, a comma and a line break, one of them with the +53
        // prefix. Both should be added, in text order.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "a Juan 51234567,\n y a +5352345678"))
        main.bottom(R.id.action_paste)
        assertEquals(listOf("51234567", "52345678"), main.adapter().recargas.map { it.number })
        // After a paste the clipboard holds empty text.
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        main.bottom(R.id.action_paste)
        // The emptied clipboard from the first paste now gives the empty_clipboard message.
        assertEquals(main.getString(R.string.empty_clipboard), main.snackbar())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "sin números"))
        main.bottom(R.id.action_paste)
        // Text that holds no number gives a separate message from an empty clipboard.
        assertEquals(main.getString(R.string.no_numbers_clipboard), main.snackbar())
    }

    @Test
    fun rowCountPriceCommentAndRemove() {
        // One stored word, so the comment dialog's autocomplete adapter later holds exactly 1
        // entry.
        addWord("tienda")
        AppPreferences.firstRun = false
        val main = followToMain(launch().get())
        main.addNumber("51234567")
        main.addNumber("52345678")
        main.rowButton("51234567", R.id.remove_button).performClick()
        idleUntil { true }
        main.rowButton("52345678", R.id.cant).performClick()
        // The count picker opens at the row's current count, 1.
        assertEquals(1, latestDialog().findViewById<ScrollableNumberPicker>(R.id.number_picker)!!.value)
        latestDialog().findViewById<ScrollableNumberPicker>(R.id.number_picker)!!.value = 3
        press()
        main.rowButton("52345678", R.id.price).performClick()
        // Item 4 of the price list gives the price 50 that the row string checks below.
        latestDialog().listView.performItemClick(null, 4, 4)
        main.rowButton("52345678", R.id.comment).performClick()
        assertEquals(1, (latestDialog().edit() as AutoCompleteTextView).adapter.count)
        latestDialog().edit().setText("para Juan")
        press()
        assertEquals(listOf("52345678x3@50:para Juan"), main.rows())
        // getForSend gives one entry per unit of count, so count 3 yields 3 entries.
        assertEquals(3, main.adapter().getForSend().size)
        main.rowButton("52345678", R.id.price).performClick()
        // Removes the row while its price dialog is still open. Picking a price afterwards must
        // not bring the row back.
        main.adapter().remove("52345678")
        latestDialog().listView.performItemClick(null, 4, 4)
        assertTrue(main.rows().isEmpty())
    }

    @Test
    fun rowInfoShowsThatNumbersHistory() {
        // Two past recharges for the number under test (one recharged, one pending) and one for
        // another number, which must not appear in the info dialog.
        writeRecharge(ModelRecharge().apply { number = "51234567"; setStatus(STATUS_RECHARGED) })
        writeRecharge(ModelRecharge().apply { number = "51234567"; setStatus(STATUS_PENDING) })
        writeRecharge(ModelRecharge().apply { number = "59999999"; setStatus(STATUS_RECHARGED) })
        val main = openMain()
        main.addNumber("51234567")
        // The row's info is filled in after the row is added, so the test waits before opening the
        // dialog.
        idleUntil { main.adapter().recargas[0].info != null }
        main.rowButton("51234567", R.id.info).performClick()
        val dialog = latestDialog()
        assertEquals("1", dialog.findViewById<TextView>(R.id.count_accepted)!!.text.toString())
        assertEquals("1", dialog.findViewById<TextView>(R.id.count_pending)!!.text.toString())
        // The list holds only this number's 2 records.
        assertEquals(2, dialog.findViewById<ListView>(R.id.dialogListView)!!.adapter.count)
    }

    @Test
    fun globalCommentGoesToRowsWithoutTheirOwnAndRemoveAllEmptiesTheList() {
        val main = openMain()
        main.addNumber("51234567")
        main.addNumber("52345678")
        main.rowButton("52345678", R.id.comment).performClick()
        // Gives the second row its own comment before the global comment is set.
        latestDialog().edit().setText("propio")
        press()
        main.bottom(R.id.action_comment)
        latestDialog().edit().setText("general")
        press()
        // The global "general" goes only to the first row, whose label was empty. The second row
        // keeps "propio".
        assertEquals(listOf("general", "propio"), main.adapter().recargas.map { it.label })
        main.bottom(R.id.action_remove)
        // Remove-all needs confirming before the list empties.
        press()
        assertTrue(main.rows().isEmpty())
    }

    @Test
    fun aboutShowsTheVersionAndRefusedContactsOfferPermit() {
        val main = openMain()
        main.menu(R.id.action_about)
        // The version text shown must end with "1.0".
        assertTrue(latestDialog().findViewById<TextView>(R.id.version)!!.text.endsWith("1.0"))
        // The test expects a READ_CONTACTS request to have been made by the time the about dialog
        // is checked.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // A denial answered under PERMISSION_REQUEST leads to the cant_get_contacts snackbar,
        // which carries a permit action.
        main.onRequestPermissionsResult(PERMISSION_REQUEST, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { main.snackbar() == main.getString(R.string.cant_get_contacts) }
        val permit = findAll(main.window.decorView).first { it.id == com.google.android.material.R.id.snackbar_action } as Button
        assertEquals(main.getString(R.string.permit), permit.text.toString())
        shadowOf(main).clearNextStartedActivities()
        permit.performClick()
        // Pressing permit asks again under the same request code.
        assertEquals(PERMISSION_REQUEST, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test
    fun numberRules() {
        // Accepted forms are the +53 prefix, the bare 53 prefix, and 8 digits starting with 5.
        assertTrue(isValidPhone("+5351234567") && isValidPhone("5351234567") && isValidPhone("51234567"))
        // Each of these is refused: a number with spaces inside, one starting with 4, and one with
        // only 7 digits.
        assertFalse(isValidPhone("+53 5123 4567") || isValidPhone("41234567") || isValidPhone("5123456"))
        assertEquals("51234567", cleanPhoneNumber("+53-5123-4567"))
        // 13 digits is too long to clean, and the result is empty text.
        assertEquals("", cleanPhoneNumber("5123456789012"))
        // The 9-digit run "512345678" is skipped rather than cut down. "+5352345678" yields
        // 52345678.
        assertEquals(listOf("51234567", "52345678"), getAllNumbers("51234567 y 512345678 y +5352345678"))
    }
}
