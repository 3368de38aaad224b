/*
 * Shows the splash screen while autocomplete words load, then chooses where to go. Each onResume
 * records a start time, sets open and starts AutocompleteWordsAsync with this fragment as the
 * listener. The callback passes the words to SplashActivity and delays next() so the splash shows
 * for at least two seconds. next() then opens FragmentConfigStart on a first run. Otherwise it
 * continues to SplashActivity.nextActivity(), first asking for the PIN if one is set. onPause
 * clears open, so a delayed next() that fires later does nothing.
 */
package com.eldelin.qvatelrecargas.firstconfig

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.SplashActivity
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.buildEditDialog

class FragmentSplash : Fragment(), DialogInterface.OnClickListener, OnGetAutocompleteWords {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    /**
     * Assigned only when a PIN dialog is built, which is why onClick checks isInitialized.
     */
    internal lateinit var pinEdit: EditText
    /**
     * True only between onResume and onPause; next() acts only while it is set.
     */
    private var open: Boolean = false
    private var start: Long = 0

    override fun onGetAutocompleteWords(words: ArrayList<String>) {
        if (activity is SplashActivity) {
            (activity as SplashActivity).setWords(words)
        }

        // Keep the splash visible for at least two seconds
        var wait = 2000 - (System.currentTimeMillis() - start)
        // For example, words that arrive 500 ms after start wait 1500 ms, and words that arrive
        // after 2500 ms wait only 1 ms.
        if (wait <= 0) {
            wait = 1
        }

        Handler().postDelayed({ this.next() }, wait)
    }

    private fun scheduleFinish() {
        AutocompleteWordsAsync().setListener(this).execute()
    }

    private fun next() {
        // A splash already left has no context, and nothing is opened.
        AppPreferences.init(context ?: return)
        // The first-run check comes before the PIN check, so setup opens without a PIN prompt.
        if (open && AppPreferences.firstRun) {
            goToSettings()
        } else if (open) {
            securePinAndNext()
        }
    }

    private fun securePinAndNext() {
        AppPreferences.init(context!!)
        if (AppPreferences.pin.isEmpty()) {
            (activity as SplashActivity).nextActivity()
        } else {
            pinEdit = buildEditDialog(context!!, R.string.secure_pin, null, R.string.secure_pin_hint,
                    InputType.TYPE_TEXT_VARIATION_PASSWORD, this)
        }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val passwd = if (::pinEdit.isInitialized) pinEdit.text.toString() else ""
        // Any button other than positive, or a wrong PIN, closes the activity.
        if (which == DialogInterface.BUTTON_POSITIVE && passwd == AppPreferences.pin) {
            (activity as SplashActivity).nextActivity()
        } else {
            activity?.finish()
        }
    }

    private fun goToSettings() {
        // The splash is replaced without a back stack entry, so Back does not return to it.
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, FragmentConfigStart.newInstance()).commit()
    }

    override fun onResume() {
        super.onResume()
        // Every resume restarts the timer and reloads the words.
        start = System.currentTimeMillis()
        open = true
        scheduleFinish()
    }

    override fun onPause() {
        super.onPause()
        open = false
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentSplash {
            val args = Bundle()
            val fragment = FragmentSplash()
            fragment.arguments = args
            return fragment
        }
    }
}
