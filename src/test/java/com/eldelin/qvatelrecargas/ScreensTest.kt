/*
 * Robolectric tests for the history screen, the autocomplete-words screen and the settings
 * fragment, plus a direct call of cleanUnknown. History tests seed recharges straight into the
 * store with writeRecharge, timed relative to a fixed `now`. They then read the recycler, where
 * headers show as "#", and the four status counters. The settings test picks entries by title and
 * checks the preference values written and the service intents started. It also checks the
 * WorkManager job that turning auto update off cancels.
 */
package com.eldelin.qvatelrecargas

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.eldelin.qvatelrecargas.adapters.AdapterRechargeLogs
import com.eldelin.qvatelrecargas.fragments.FragmentSettings
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.addWord
import com.eldelin.qvatelrecargas.realm.cleanUnknown
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.getAutocompleteWords
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.services.SERVICE_RECEIVER
import com.eldelin.qvatelrecargas.services.STOP_SERVICE
import com.eldelin.qvatelrecargas.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The history list, autocomplete words, settings. */
class ScreensTest : AppTest() {
    /**
     * Rounds down to the minute and adds 30 s, so "now - 1000" falls in the same minute and "now -
     * 5 min" does not. For example, 1000000123 ms becomes 999960000 plus 30000, which is
     * 999990000. Subtracting 1000 gives 999989000, still minute 16666.
     */
    private val now = System.currentTimeMillis() / 60000 * 60000 + 30000
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86400000L

    @Before
    fun apiAccount() {
        AppPreferences.isEmailConfigured = false
    }

    /**
     * The label defaults to empty, so only the seeds that pass one can match a label search.
     */
    private fun seed(number: String, status: Int, time: Long, label: String = "") =
        writeRecharge(ModelRecharge().apply { this.number = number; setStatus(status); datetimeReal = time; this.label = label })

    private fun MainActivity.history(): MainActivity {
        menu(R.id.action_history)
        idleUntil { findViewById<View>(R.id.history_recycler) != null }
        return this
    }

    /** The history list's headers (#) and numbers, top down. */
    private fun MainActivity.historyList(): List<String> {
        // Runs pending main-looper work first, so that filter and reload results are in the
        // adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val adapter = findViewById<RecyclerView>(R.id.history_recycler).adapter as AdapterRechargeLogs
        // Null entries in the adapter's list are minute headers and are shown as "#".
        return adapter.recharges.map { it?.number ?: "#" }
    }

    /**
     * Counter order is accepted, pending, scheduled, error.
     */
    private fun MainActivity.counts() =
        listOf(R.id.count_accepted, R.id.count_pending, R.id.count_scheduled, R.id.count_error).map { findViewById<TextView>(it).text.toString() }

    @Test
    fun historyGroupsByMinuteNewestFirstAndSearchFilters() {
        // Two seeds share a minute, and the other two are 5 and 10 minutes older. That gives 3
        // headers and 4 rows, 7 entries in all.
        seed("51111111", STATUS_RECHARGED, now, "tienda")
        seed("52222222", STATUS_PENDING, now - 1000)
        seed("53333333", STATUS_FAILED, now - 5 * 60000)
        seed("54444444", STATUS_SCHEDULED, now - 10 * 60000, "tienda")
        val main = openMain().history()
        idleUntil { main.historyList().size == 7 }
        assertEquals(listOf("#", "51111111", "52222222", "#", "53333333", "#", "54444444"), main.historyList())
        assertEquals(listOf("1", "1", "1", "1"), main.counts())
        val header = main.findViewById<RecyclerView>(R.id.history_recycler).getChildAt(0)
        // The header subtitle is a 12-hour time such as "3:05PM".
        assertTrue(header.findViewById<TextView>(R.id.header_subtitle).text.matches(Regex("\\d+:\\d\\d[AP]M")))
        val bar = main.findViewById<Toolbar>(R.id.toolbar)
        idleUntil { bar.menu.findItem(R.id.action_search) != null }
        bar.menu.findItem(R.id.action_search).expandActionView()
        val search = bar.menu.findItem(R.id.action_search).actionView as SearchView
        // Matches the label. The counters then count only the filtered rows: 1 accepted, 0
        // pending, 1 scheduled, 0 error.
        search.setQuery("tienda", false)
        assertEquals(listOf("#", "51111111", "#", "54444444"), main.historyList())
        assertEquals(listOf("1", "0", "1", "0"), main.counts())
        // Matches part of a number. Only the failed 53333333 and its header remain.
        search.setQuery("5333", false)
        assertEquals(listOf("#", "53333333"), main.historyList())
    }

    @Test
    fun clearHistoryKeepsRecentPendingUnlessRemoveUnknown() {
        // One of each: recharged, recent pending, 2-day-old pending, and failed.
        seed("51111111", STATUS_RECHARGED, now)
        seed("52222222", STATUS_PENDING, now)
        seed("53333333", STATUS_PENDING, now - 2 * day)
        seed("54444444", STATUS_FAILED, now)
        val main = openMain().history()
        main.menu(R.id.action_clean_history)
        press()
        // A plain clear keeps only the pending recharge from within the last day.
        idleUntil { main.historyList() == listOf("#", "52222222") }
        // With removeUnknown set, a second clear also drops the recent pending record and empties
        // the store.
        AppPreferences.removeUnknown = true
        main.menu(R.id.action_clean_history)
        press()
        idleUntil { main.historyList().isEmpty() }
        assertTrue(getAllRecharge().isEmpty())
    }

    @Test
    fun showErrorsOffHidesFailedOlderThanADay() {
        // Two failed recharges, one 2 days old and one current, plus an old successful one.
        seed("51111111", STATUS_FAILED, now - 2 * day)
        seed("52222222", STATUS_FAILED, now)
        seed("53333333", STATUS_RECHARGED, now - 2 * day)
        AppPreferences.showErrors = false
        val main = openMain().history()
        idleUntil { main.historyList().contains("53333333") }
        // The old failed record is hidden while the old recharged one still shows. Each sits under
        // its own header because they are days apart.
        assertEquals(listOf("#", "52222222", "#", "53333333"), main.historyList())
    }

    @Test
    fun statusIconOfRechargedAndUnknownRowsTells() {
        seed("51111111", STATUS_RECHARGED, now)
        seed("52222222", STATUS_UNKNOWN, now - 1000)
        val main = openMain().history()
        idleUntil { main.historyRow("52222222") != null }
        main.historyRow("51111111")!!.findViewById<View>(R.id.log_status).performClick()
        // Tapping a row's status icon shows a toast that names its state.
        assertEquals(main.getString(R.string.recharged), ShadowToast.getTextOfLatestToast())
        main.historyRow("52222222")!!.findViewById<View>(R.id.log_status).performClick()
        assertEquals(main.getString(R.string.unknown), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cleanUnknownRemovesPendingOlderThanADay() {
        seed("51111111", STATUS_PENDING, now - 2 * day)
        seed("52222222", STATUS_PENDING, now)
        seed("53333333", STATUS_FAILED, now - 2 * day)
        // With false, only pending records older than a day go. The old failed one stays.
        cleanUnknown(false)
        assertEquals(listOf("52222222", "53333333"), getAllRecharge().map { it.number })
        // With true, the recent pending record goes as well.
        cleanUnknown(true)
        assertEquals(listOf("53333333"), getAllRecharge().map { it.number })
    }

    @Test
    fun autocompleteWordsListAddRemoveAndClear() {
        // Stored in non-alphabetical order. The screen is expected to list them sorted.
        addWord("zapato")
        addWord("arroz")
        val main = openMain()
        main.menu(R.id.action_autocomplete)
        fun words(): List<String> {
            shadowOf(Looper.getMainLooper()).idle()
            val list = main.findViewById<RecyclerView>(R.id.words_recycler)
            return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        }
        idleUntil { words().size == 2 }
        assertEquals(listOf("arroz", "zapato"), words())
        main.click(R.id.fab_add)
        latestDialog().edit().setText("casa")
        press()
        // "casa" appears between the two words already there, in sorted position.
        idleUntil { words() == listOf("arroz", "casa", "zapato") }
        (main.findViewById<RecyclerView>(R.id.words_recycler).getChildAt(2)).performClick()
        // Tapping the third row (zapato) and confirming deletes that word.
        press()
        idleUntil { words() == listOf("arroz", "casa") }
        main.menu(R.id.action_clean_autocomplete)
        press()
        idleUntil { words().isEmpty() }
        // The clear action empties the stored words too, not only the screen.
        assertTrue(getAutocompleteWords().isEmpty())
    }

    @Test
    fun settingsConnectionTypeAndAutoUpdateStartAndStopTheMailService() {
        val main = openMain()
        main.menu(R.id.action_settings)
        // The settings fragment is found by FRAGMENT_SETTINGS_TAG, and the cast fails if another
        // fragment holds that tag.
        val settings = main.supportFragmentManager.findFragmentByTag(FRAGMENT_SETTINGS_TAG) as FragmentSettings
        // The e-mail category's own isEnabled is always false; its preferences follow its state.
        val category = settings.findPreference<Preference>(main.getString(R.string.preference_email))!!
        assertFalse(category.isEnabled)
        for (key in listOf(R.string.preference_token, R.string.preference_default_price, R.string.preference_show_errors,
                R.string.preference_pin, R.string.preference_remove_unknown, R.string.preference_email, R.string.preference_email_psswd))
            assertNotNull(settings.findPreference(main.getString(key)))
        // Clicks the settings row whose text matches the title. With an index, it waits for the
        // list dialog and picks that item. It always waits until no dialog is showing.
        fun pick(title: Int, index: Int? = null) {
            val list = settings.listView
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { row -> findAll(row).any { (it as? TextView)?.text == main.getString(title) } }.performClick()
            if (index != null) {
                idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                latestDialog().listView.performItemClick(null, index, index.toLong())
            }
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        }
        // Drops earlier service starts, so each nextStartedService below is the one the last pick
        // caused.
        shadowOf(app).clearStartedServices()
        // Item 1 is the e-mail connection. It enables the category, marks e-mail as configured,
        // and starts the service with a receiver extra.
        pick(R.string.connection_type, 1)
        assertTrue(category.isEnabled && AppPreferences.isEmailConfigured)
        assertEquals("1", AppPreferences.connectionType)
        assertNotNull(shadowOf(app).nextStartedService.getParcelableExtra(SERVICE_RECEIVER))
        // Throws IllegalArgumentException if the stored value is not a UUID, which fails the test.
        val work = UUID.fromString(AppPreferences.workServiceRestarterUUID)

        // Turning auto update off sends a stop intent and cancels the stored work.
        pick(R.string.auto_update)
        assertFalse(AppPreferences.isAutoUpdate)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(STOP_SERVICE, false))
        idleUntil { WorkManager.getInstance(app).getWorkInfoById(work).get().state == WorkInfo.State.CANCELLED }
        // Turning it back on starts the service again with a receiver.
        pick(R.string.auto_update)
        assertTrue(AppPreferences.isAutoUpdate)
        assertNotNull(shadowOf(app).nextStartedService.getParcelableExtra(SERVICE_RECEIVER))

        // Item 0 goes back to the API connection, which disables the category and sends a stop
        // intent.
        pick(R.string.connection_type, 0)
        assertFalse(category.isEnabled || AppPreferences.isEmailConfigured)
        assertEquals("0", AppPreferences.connectionType)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(STOP_SERVICE, false))

        // Going back must resume the main fragment, and its send action must return to the
        // toolbar.
        main.onBackPressed()
        idleUntil { main.supportFragmentManager.findFragmentByTag(FRAGMENT_MAIN_TAG)?.isResumed == true }
        idleUntil { main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_send) != null }
    }
}
