/*
 * Hosts the app's one screen, a container that swaps between the main, settings, history and
 * autocomplete-word fragments, each added and later found by a string tag. The toolbar menu
 * resource lives in a field that changeMenu sets and onCreateOptionsMenu reinflates, and only the
 * history menu gets a search box that filters the history fragment. onCreate reads autocomplete
 * words from the launching intent, asks for contacts permission, and schedules or cancels
 * background work from stored preferences. It also shows errors saved earlier and may start the
 * email service with a result receiver that reports errors and new mail back here. Errors that
 * cannot be shown in a dialog are appended to preferences for the next launch.
 */
package com.eldelin.qvatelrecargas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.eldelin.qvatelrecargas.fragments.FragmentAutocompleteWords
import com.eldelin.qvatelrecargas.fragments.FragmentHistory
import com.eldelin.qvatelrecargas.fragments.FragmentMain
import com.eldelin.qvatelrecargas.fragments.FragmentSettings
import com.eldelin.qvatelrecargas.services.AlwaysUpEmailReceiver
import com.eldelin.qvatelrecargas.services.EMAIL_ERRORS
import com.eldelin.qvatelrecargas.services.NEW_EMAIL_RECEIVED
import com.eldelin.qvatelrecargas.services.SERVICE_RECEIVER
import com.eldelin.qvatelrecargas.services.UPDATE_RECEIVER
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.cancelWorkByUUID
import com.eldelin.qvatelrecargas.utils.log
import com.eldelin.qvatelrecargas.utils.scheduleRestarter
import com.eldelin.qvatelrecargas.utils.showErrorDialog

/**
 * Request code for the READ_CONTACTS request, matched again in onRequestPermissionsResult.
 */
const val PERMISSION_REQUEST: Int = 234

/**
 * Each tag is used both when a fragment is added and when it is looked up, so every screen needs
 * its own distinct tag.
 */
const val FRAGMENT_MAIN_TAG = "FRAGMENT_MAIN_TAG"
const val FRAGMENT_SETTINGS_TAG = "FRAGMENT_SETTINGS_TAG"
const val FRAGMENT_HISTORY_TAG = "FRAGMENT_HISTORY_TAG"
const val FRAGMENT_AUTOCOMPLETE_TAG = "FRAGMENT_AUTOCOMPLETE_TAG"

/**
 * Intent extra key for the autocomplete word list that onCreate reads.
 */
const val AUTOCOMPLETE_WORDS = "AUTOCOMPLETE_WORDS"

class MainActivity : AppCompatActivity() {
    private lateinit var words: ArrayList<String>
    private lateinit var service: Intent
    /**
     * Menu resource inflated by onCreateOptionsMenu; it is changed only through changeMenu.
     */
    private var menu = R.menu.menu_main
    /**
     * Back-stack id of the first main-fragment transaction, or -1 before onCreate commits it.
     */
    private var main_id = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Extras without this key also fall back to an empty list.
        words = if (intent.extras != null) {
            intent.extras?.getStringArrayList(AUTOCOMPLETE_WORDS) ?: ArrayList()
        } else ArrayList()
        words.forEach { data -> log(data) }

        // commit returns a back-stack id here because addToBackStack was called, so main_id marks
        // the main fragment's entry.
        main_id = supportFragmentManager.beginTransaction()
                .replace(R.id.container, FragmentMain.newInstance(words), FRAGMENT_MAIN_TAG)
                .addToBackStack(null)
                .commit()

        // The permission is requested on every creation; a denial is handled in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS),
            PERMISSION_REQUEST
        )

        // Preferences must be initialised before any of them is read below or in registerReceiver.
        AppPreferences.init(this)
        // Configured with auto update schedules the restarter, not configured also schedules it,
        // and only configured without auto update cancels the stored work.
        if (AppPreferences.isEmailConfigured && AppPreferences.isAutoUpdate) {
            AppPreferences.workServiceRestarterUUID = scheduleRestarter()
        } else if (!AppPreferences.isEmailConfigured) {
            AppPreferences.workServiceRestarterUUID = scheduleRestarter()
        } else {
            cancelWorkByUUID(AppPreferences.workServiceRestarterUUID)
        }

        // Errors stored by saveErrors are shown once here and then cleared.
        if (AppPreferences.errors.isNotEmpty()) {
            showErrorDialog(this, AppPreferences.errors)
            AppPreferences.errors = ""
        }

        registerReceiver()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(this.menu, menu)
        // Only the history menu gets a search action, and addSearchAction expects action_search to
        // exist in it.
        if (this.menu == R.menu.menu_history) addSearchAction(menu)
        return true
    }

    private fun addSearchAction(menu: Menu) {
        val mSearch = menu.findItem(R.id.action_search)
        val searchView = mSearch.actionView as SearchView

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                log("query $query")
                return true
            }

            // Each keystroke filters the history fragment; nothing happens if no fragment has the
            // history tag.
            override fun onQueryTextChange(newText: String): Boolean {
                log("change $newText")
                val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_HISTORY_TAG)
                if (fragment is FragmentHistory) fragment.search(newText)
                return true
            }
        })
    }

    /**
     * Returns false when no fragment with the tag is attached.
     */
    private fun isVisibleFragment(tag: String): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        return fragment?.isVisible ?: false
    }

    private fun popBackStack() {
        supportFragmentManager.popBackStack(main_id, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_send -> {
                // Send is ignored when the main fragment is hidden, but the event is still
                // consumed.
                if (!isVisibleFragment(FRAGMENT_MAIN_TAG)) return true
                (supportFragmentManager.findFragmentByTag(FRAGMENT_MAIN_TAG) as FragmentMain).send()
                true
            }
            R.id.action_report -> {
                val frag = supportFragmentManager.findFragmentByTag(FRAGMENT_HISTORY_TAG) as FragmentHistory
                if (!frag.isVisible) false
                else {
                    frag.getReport()
                    true
                }
            }
            R.id.action_clean_history -> {
                val frag = supportFragmentManager.findFragmentByTag(FRAGMENT_HISTORY_TAG) as FragmentHistory
                if (!frag.isVisible) false
                else {
                    frag.clearHistory()
                    true
                }
            }
            R.id.action_clean_autocomplete -> {
                if (!isVisibleFragment(FRAGMENT_AUTOCOMPLETE_TAG)) false
                else {
                    val frag = supportFragmentManager
                            .findFragmentByTag(FRAGMENT_AUTOCOMPLETE_TAG) as FragmentAutocompleteWords
                    frag.clearWords()
                    true
                }
            }
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            R.id.action_settings -> {
                // Screen switches do nothing when the target is already visible; otherwise the
                // stack is first popped down to main so only main plus the new screen remain, e.g.
                // main, history, then settings leaves main and settings.
                if (isVisibleFragment(FRAGMENT_SETTINGS_TAG)) true
                else {
                    popBackStack()
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, FragmentSettings.newInstance(), FRAGMENT_SETTINGS_TAG)
                            .addToBackStack(null)
                            .commit()
                    return true
                }
            }
            R.id.action_autocomplete -> {
                if (isVisibleFragment(FRAGMENT_AUTOCOMPLETE_TAG)) true
                else {
                    popBackStack()
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, FragmentAutocompleteWords.newInstance(), FRAGMENT_AUTOCOMPLETE_TAG)
                            .addToBackStack(null)
                            .commit()
                    return true
                }
            }
            R.id.action_history -> {
                if (isVisibleFragment(FRAGMENT_HISTORY_TAG)) true
                else {
                    popBackStack()
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, FragmentHistory.newInstance(), FRAGMENT_HISTORY_TAG)
                            .addToBackStack(null)
                            .commit()
                    return true
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun showAboutDialog() {
        val info: PackageInfo
        // Fallback text used when package info cannot be found.
        var version = "1.0+"
        try {
            info = packageManager.getPackageInfo(packageName, 0)
            version = info.versionName
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        val layout = layoutInflater.inflate(R.layout.dialog_about, null)
        val aboutVersion = layout.findViewById<TextView>(R.id.version)
        // append puts the version after whatever text the layout already has.
        aboutVersion.append(version)

        AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // A snackbar with a retry action appears when contacts are denied or the request is
        // cancelled (empty results); other request codes go to super.
        if (requestCode == PERMISSION_REQUEST && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Snackbar.make(findViewById(R.id.parent), R.string.cant_get_contacts, Snackbar.LENGTH_LONG)
                .setAction(R.string.permit) {
                    ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        PERMISSION_REQUEST
                    )
                }
                .show()
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // service is initialised only when registerReceiver started it.
        if (::service.isInitialized) stopService(service)
        // This sends the service an intent with the update flag but no SERVICE_RECEIVER extra,
        // unlike registerReceiver.
        unregisterReceiver()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The main fragment is always the first entry, so with more entries back pops one and
        // restores the main menu; with only main left the activity finishes instead of leaving an
        // empty container.
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
            changeMenu(null)
        } else finish()
    }

    fun registerReceiver() {
        // Same condition as the restarter branch in onCreate: the service starts only when email
        // is configured with auto update.
        if (AppPreferences.isEmailConfigured && AppPreferences.isAutoUpdate) {
            service = Intent(this, AlwaysUpEmailReceiver::class.java)
            service.putExtra(UPDATE_RECEIVER, true)
            // Handler() binds to the looper of the calling thread, the main thread in onCreate, so
            // results arrive on the UI thread.
            service.putExtra(SERVICE_RECEIVER, NewEmailReceived(Handler()))
            startService(service)
        }
    }

    private fun unregisterReceiver() {
        val intent = Intent(this, AlwaysUpEmailReceiver::class.java)
        intent.putExtra(UPDATE_RECEIVER, true)
        startService(intent)
    }

    fun changeMenu(menu: Int?) {
        // Null restores the main menu; invalidateOptionsMenu makes onCreateOptionsMenu run again.
        this.menu = menu ?: R.menu.menu_main
        invalidateOptionsMenu()
    }

    /**
     * Inner class so it can reach the fragment manager and showErrors of this activity.
     */
    private inner class NewEmailReceived(handler: Handler) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            // A missing bundle or key yields an empty list, which showErrors ignores.
            val errors = resultData?.getStringArrayList(EMAIL_ERRORS) ?: ArrayList()
            showErrors(errors)
            // NEW_EMAIL_RECEIVED requests a refresh of the history
            if (resultCode == NEW_EMAIL_RECEIVED) updateLogs()
        }

        /**
         * Refreshes the history only when that fragment is visible; otherwise the new mail is not
         * reflected until it reloads.
         */
        private fun updateLogs() {
            val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_HISTORY_TAG) as FragmentHistory?

            if (fragment != null) {
                if (fragment.isVisible) {
                    fragment.loadInfo()
                    fragment.removeNotification()
                }
            }
        }
    }

    private fun showErrors(errors: ArrayList<String>) {
        try {
            if (errors.isNotEmpty()) showErrorDialog(this, errors)
        } catch (e: WindowManager.BadTokenException) {
            saveErrors(errors)
        }
    }

    private fun saveErrors(errors: ArrayList<String>) {
        AppPreferences.init(this)
        var errorsString = ""

        // Joins entries with newlines and no trailing one: a and b give "a\nb".
        for (i in errors.indices)
            errorsString = "$errorsString${errors[i]}" +
                    if (i != errors.size - 1) "\n" else ""

        // Appends to any stored errors with a newline, so failures pile up until onCreate shows
        // and clears them.
        if (AppPreferences.errors.isEmpty()) AppPreferences.errors = errorsString
        else AppPreferences.errors += "\n$errorsString"
    }
}
