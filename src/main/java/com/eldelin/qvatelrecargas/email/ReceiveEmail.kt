/*
 * Fetches mail in the background with the stored account settings, turns any fetched messages into
 * recharges through getEmails, and then reloads the full recharge list for display. onPreExecute
 * shows a progress indicator and, when an adapter is given, blocks touches on the activity window.
 * doInBackground sets the authenticated, success and errors fields, and onPostExecute reads them
 * on the UI thread to choose which snackbar or error dialog to show. onPostExecute then hides the
 * indicator, clears the touch block, refills the adapter and refreshes the count. All views, the
 * context and the adapter are held weakly, so the task does not keep the screen alive.
 */
package com.eldelin.qvatelrecargas.email

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.adapters.AdapterRechargeLogs
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.loadCount
import com.eldelin.qvatelrecargas.utils.showErrorDialog
import java.lang.ref.WeakReference
import javax.mail.AuthenticationFailedException

class ReceiveEmail(rootView: View, adapter: AdapterRechargeLogs?) : AsyncTask<String, Void, ArrayList<Recarga>>() {

    /**
     * Assigned only in showProgressDialog, so it may be read only under the same condition that
     * created it.
     */
    private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
    private val weakContext = WeakReference(rootView.context)
    private val weakRootView = WeakReference(rootView)
    private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
    /**
     * A null adapter marks a background refresh with no touch blocking and no dialog, and there is
     * no list to refill.
     */
    private val weakAdapter = if (adapter != null) WeakReference(adapter) else null
    private var authenticated = false
    private var success = false
    private var errors = ArrayList<String>()

    override fun onPreExecute() {
        super.onPreExecute()

        if (weakAdapter != null) {
            (weakContext.get() as AppCompatActivity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }

        // Below Android P, and only with an adapter, a modal dialog is shown; every other case
        // uses the layout's progress bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && weakAdapter != null) {
            showProgressDialog()
        } else {
            weakProgressBar.get()?.visibility = View.VISIBLE
        }
    }

    override fun doInBackground(vararg params: String): ArrayList<Recarga> {
        // Preferences need a context before they are read; this throws if the context has already
        // been collected.
        AppPreferences.init(weakContext.get()!!)
        val emails = try {
            val resultado = EmailHelper(
                AppPreferences.email,
                AppPreferences.password
            ).receiveMail(AppPreferences.emailReceiverAddress)
            success = true
            resultado
        } catch (e: AuthenticationFailedException) {
            success = true
            null
        } catch (e: Exception) {
            // Any other failure, such as a network error, leaves success false, and the generic
            // receive error is shown.
            success = false
            null
        }
        authenticated = emails != null

        // getEmails runs only for a non-empty fetch, and the messages it returns feed the error
        // dialog in onPostExecute.
        if (emails != null && emails.isNotEmpty()){
            errors = getEmails(emails)
        }

        // Returns the stored recharges even when the fetch failed, so the list still shows what
        // was saved before.
        return getAllRecharge(AppPreferences.showErrors)
    }

    override fun onPostExecute(result: ArrayList<Recarga>) {
        super.onPostExecute(result)
        // Snackbar.make throws IllegalArgumentException when it finds no suitable parent, and the
        // !! throws when the root view has been collected; both are caught so the rest of the
        // cleanup still runs.
        if (result.isEmpty()) {
            try {
                Snackbar.make(
                    weakRootView.get()!!,
                    R.string.receive_empty,
                    Snackbar.LENGTH_LONG
                )
                    .setAction(R.string.try_again) { retry() }.show()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        // The outcomes are: not authenticated but success shows the authentication error, success
        // false shows the receive error, and a normal fetch shows neither.
        if (!authenticated && success) {
            try {
                Snackbar.make(
                    weakRootView.get()!!,
                    R.string.authentication_error,
                    Snackbar.LENGTH_LONG
                ).setAction(R.string.ok) { }.show()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } else if (!success) {
            try {
                Snackbar.make(
                    weakRootView.get()!!,
                    R.string.receive_error,
                    Snackbar.LENGTH_LONG
                ).setAction(R.string.ok) { }.show()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        // Repeats the test from onPreExecute so that the same indicator that was shown is the one
        // hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && weakAdapter != null) {
            hideProgressDialog()
        } else {
            weakProgressBar.get()?.visibility = View.INVISIBLE
        }

        (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Clears the adapter and then adds the result, so the list is replaced and not appended
        // to.
        weakAdapter?.get()?.removeAll()
        weakAdapter?.get()?.add(result)
        if (weakRootView.get() != null){
            loadCount(result, weakRootView.get()!!)
        }
        if (errors.isNotEmpty()){
            showErrorDialog(weakContext.get()!!, errors)
        }
    }

    /**
     * Builds a new task, because an AsyncTask instance can be executed only once; if the adapter
     * was collected, the retry runs without a dialog or touch blocking.
     */
    private fun retry() {
        if (weakRootView.get() != null) {
            ReceiveEmail(weakRootView.get()!!, weakAdapter?.get()).execute()
        }
    }

    private fun showProgressDialog() {
        weakProgressDialog =
            WeakReference(
                ProgressDialog.show(
                    weakContext.get(),
                    "",
                    weakContext.get()?.getString(R.string.receiving),
                    true
                )
            )
    }

    private fun hideProgressDialog() {
        weakProgressDialog.get()?.dismiss()
    }
}
