/*
 * Shows the settings screen, stored in the SharedPreferences file "QvaTel", and links two
 * preferences to the email service. Choosing connection type "1" enables the email category,
 * records that email is configured and tries to start the service; any other value disables the
 * category and stops the service. The auto-update switch sets its flag and starts or stops the
 * service the same way. Starting only works when the host is MainActivity and auto-update is on,
 * and it saves the restarter work UUID that stopping later cancels.
 */
package com.eldelin.qvatelrecargas.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.eldelin.qvatelrecargas.MainActivity
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.services.AlwaysUpEmailReceiver
import com.eldelin.qvatelrecargas.services.STOP_SERVICE
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.cancelWorkByUUID
import com.eldelin.qvatelrecargas.utils.scheduleRestarter

class FragmentSettings : PreferenceFragmentCompat() {

    companion object {
        @JvmStatic
        fun newInstance() = FragmentSettings().apply {
            arguments = Bundle()
        }
    }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before setPreferencesFromResource so that the preferences read and
        // write the "QvaTel" file.
        preferenceManager.sharedPreferencesName = "QvaTel"
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // AppPreferences is initialised before isEmailConfigured is read below.
        AppPreferences.init(context!!)

        // Configure email category
        val emailCategory: PreferenceCategory? = findPreference(resources.getString(R.string.category_email))
        // Restores the category's enabled state from the saved flag each time the view is created.
        emailCategory?.isEnabled = AppPreferences.isEmailConfigured

        val connectionTypePreference: ListPreference? =
            findPreference(resources.getString(R.string.preference_connection_type))
        connectionTypePreference?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue == "1") {
                emailCategory?.isEnabled = true
                AppPreferences.isEmailConfigured = true
                startEmailService()
            } else {
                emailCategory?.isEnabled = false
                AppPreferences.isEmailConfigured = false
                stopEmailService()
            }
            // Returning true accepts and saves the new value in both branches.
            true
        }

        val autoUpdatePreference: SwitchPreference? = findPreference(resources.getString(R.string.preference_auto_update))
        autoUpdatePreference?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue is Boolean) {
                if (newValue) {
                    // The flag is set before startEmailService because that method checks
                    // isAutoUpdate.
                    AppPreferences.isAutoUpdate = true
                    startEmailService()
                } else {
                    AppPreferences.isAutoUpdate = false
                    stopEmailService()
                }
                true
            } else {
                // Returning false for a non-Boolean value rejects the change and keeps the old
                // setting.
                false
            }
        }
    }

    private fun stopEmailService() {
        // A stop request to AlwaysUpEmailReceiver, sent through startService with STOP_SERVICE set
        // to true.
        val stopIntent = Intent(context, AlwaysUpEmailReceiver::class.java)
        stopIntent.putExtra(STOP_SERVICE, true)
        context?.startService(stopIntent)
        activity.let {
            // Cancels the restarter work whose UUID was saved when the service was started.
            if (it is MainActivity) cancelWorkByUUID(AppPreferences.workServiceRestarterUUID)
        }
    }

    private fun startEmailService() {
        activity.let {
            // The let block runs even when activity is null; this type check is the only guard.
            if (it is MainActivity && AppPreferences.isAutoUpdate) {
                it.registerReceiver()
                // The UUID is saved so that stopEmailService can cancel this work later.
                AppPreferences.workServiceRestarterUUID = scheduleRestarter()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity is MainActivity) activity.changeMenu(R.menu.menu_settings)
    }
}
