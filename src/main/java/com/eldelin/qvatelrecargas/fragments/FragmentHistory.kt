/*
 * Shows the stored recharge history in a list and runs the operations that change it, mostly as
 * AsyncTask subclasses declared here that reach views, context and adapter only through weak
 * references. Their background work reads or writes the Realm store through getAllRecharge,
 * writeRecharge, cleanHistory and updateRealmStatus, and onPostExecute replaces the adapter
 * contents with a freshly loaded list. AppPreferences.isEmailConfigured decides whether refresh,
 * report and resend go by mail or by the API. The sending tasks call AppPreferences.init in
 * onPreExecute before their worker thread reads preferences, and they make the window untouchable
 * until onPostExecute clears the flag.
 */
package com.eldelin.qvatelrecargas.fragments

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.eldelin.qvatelrecargas.MainActivity
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_NOT_PROCESSED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.adapters.AdapterRechargeLogs
import com.eldelin.qvatelrecargas.email.BadEmailDataException
import com.eldelin.qvatelrecargas.email.EmailHelper
import com.eldelin.qvatelrecargas.email.ReceiveEmail
import com.eldelin.qvatelrecargas.gson.ApiBulkStatus
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponseError
import com.eldelin.qvatelrecargas.gson.ApiReport
import com.eldelin.qvatelrecargas.gson.ApiResponse
import com.eldelin.qvatelrecargas.gson.ApiResponseError
import com.eldelin.qvatelrecargas.gson.Recharge
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.cleanHistory
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.updateStatus as updateRealmStatus
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.services.EMAIL_NOTIFICATION_ID
import com.eldelin.qvatelrecargas.spring.getReport
import com.eldelin.qvatelrecargas.spring.recharge as apiRecharge
import com.eldelin.qvatelrecargas.spring.statusBulk
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.encode64
import com.eldelin.qvatelrecargas.utils.hideKeyboard
import com.eldelin.qvatelrecargas.utils.loadCount

import java.lang.ref.WeakReference

/**
 * The fragment is also the adapter's listener: onAdapterChange refreshes the counters from the new
 * data, and onResendRecharge opens the confirmation dialog.
 */
class FragmentHistory : Fragment(), AdapterRechargeLogs.OnAdapterChangeListener, AdapterRechargeLogs.OnResendRechargeListener {

    /**
     * Kept across view recreation: onViewCreated creates it only once, so a new view reuses the
     * same adapter and its listeners.
     */
    lateinit var adapter: AdapterRechargeLogs
    /**
     * Set in onCreateView; the tasks and loadCount need it, so methods that use it must not run
     * before the view exists.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_history, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        removeNotification()
        // LoadInfo reads showErrors on its worker thread without initializing preferences itself,
        // so it depends on this call.
        AppPreferences.init(context!!)
        // A second onViewCreated call, for example after returning from the back stack, only
        // rebinds the existing adapter to the new RecyclerView.
        if (!::adapter.isInitialized) {
            adapter = AdapterRechargeLogs(ArrayList())
            adapter.setOnAdapterChangeListener(this)
            adapter.setOnResendListener(this)
        }
        view.findViewById<FloatingActionButton>(R.id.fab_refresh)
                .setOnClickListener {
                    // With mail configured the refresh goes through ReceiveEmail; otherwise
                    // ApiUpdate polls the API for the status of in-flight records.
                    if (AppPreferences.isEmailConfigured)
                        ReceiveEmail(rootView, adapter).execute()
                    else
                        ApiUpdate(context!!, adapter).execute()

                }

        val recyclerView = view.findViewById<RecyclerView>(R.id.history_recycler)
        recyclerView.adapter = adapter
        // loadInfo uses the thread-pool executor, so this load does not queue behind other
        // AsyncTasks on the default serial executor.
        loadInfo()
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(activity!!)
    }

    override fun onAdapterChange(newData: ArrayList<Recarga>) {
        loadCount(newData, rootView)
    }

    /**
     * Filtering is skipped when logs is empty. The count shown afterwards comes from
     * adapter.recharges, not from logs.
     */
    fun search(num: String) {
        if (adapter.logs.isNotEmpty()) {
            adapter.search(num)
            loadCount(adapter.recharges, rootView)
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar menu is swapped only when the host is MainActivity; any other host keeps its
        // menu.
        if (activity is MainActivity)
            (activity as MainActivity).changeMenu(R.menu.menu_history)
    }

    fun loadInfo() {
        LoadInfo(rootView, adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun removeNotification() {
        val nm = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id the new-mail notification was posted with, or it would not be cancelled.
        nm.cancel(EMAIL_NOTIFICATION_ID)
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadInfo(rootView: View, adapter: AdapterRechargeLogs) : AsyncTask<Void, Void, ArrayList<Recarga>>() {
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)

        override fun onPreExecute() {
            super.onPreExecute()
            weakProgressBar.get()?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Recarga> {
            return getAllRecharge(AppPreferences.showErrors)
        }

        override fun onPostExecute(result: ArrayList<Recarga>?) {
            super.onPostExecute(result)

            weakProgressBar.get()?.visibility = View.INVISIBLE

            // The progress bar is hidden before this check, so it does not stay visible when the
            // view is gone and the update is skipped.
            if (result == null || weakRootView.get() == null) return

            // removeAll before add makes this a replacement; calling add alone would duplicate
            // every row on each reload.
            weakAdapter.get()?.removeAll()
            weakAdapter.get()?.add(result)

        }
    }

    fun clearHistory() {
        ClearHistoryDialog(context!!)
    }

    @SuppressLint("StaticFieldLeak")
    inner class ClearHistoryDialog(val context: Context) : DialogInterface.OnClickListener {

        init {
            AlertDialog.Builder(context)
                    .setTitle(R.string.clear_history)
                    .setMessage(R.string.clear_history_message)
                    .setPositiveButton(R.string.accept, this)
                    .setNegativeButton(R.string.cancel, this)
                    .show()

        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ClearHistory(rootView, adapter).execute()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ClearHistory(rootView: View, adapter: AdapterRechargeLogs) : AsyncTask<Void, Void, Void>() {
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)
        override fun onPreExecute() {
            super.onPreExecute()
            weakProgressBar.get()?.visibility = View.VISIBLE
            // This must run before doInBackground reads removeUnknown on the worker thread.
            AppPreferences.init(weakRootView.get()!!.context)
        }

        override fun doInBackground(vararg params: Void?): Void? {
            cleanHistory(AppPreferences.removeUnknown)
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            weakProgressBar.get()?.visibility = View.INVISIBLE
            weakAdapter.get()?.removeAll()
            // Unlike loadInfo, this reload uses the default serial executor.
            if (!AppPreferences.removeUnknown) LoadInfo(weakRootView.get()!!, weakAdapter.get()!!).execute()
        }
    }

    @SuppressLint("StaticFieldLeak")
    internal class SendEmail(rootView: View) : AsyncTask<String, Void, Boolean>() {

        private val weakContext = WeakReference(rootView.context)
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var send: Recharge
        lateinit var subject: String
        lateinit var body: String

        override fun onPreExecute() {
            super.onPreExecute()

            AppPreferences.init(weakRootView.get()!!.context)
            (weakContext.get() as AppCompatActivity).window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            // From API 28 the progress bar in the layout is used; older versions show a
            // ProgressDialog kept through a weak reference.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.VISIBLE
            } else {
                showProgressDialog()
            }

            val token = AppPreferences.token
            // Integer division drops the milliseconds, so 1234567 ms gives "1234".
            val time = (System.currentTimeMillis() / 1000).toString()
            val data = ArrayList<Recarga>()
            send = Recharge(token, "getReport", time, data)

            val json = com.google.gson.Gson().toJson(send)

            subject = "getReport"
            body = encode64(json)
        }

        override fun doInBackground(vararg params: String?): Boolean {
            // Guards against doInBackground running before onPreExecute has filled the fields; the
            // exception is thrown on the worker thread.
            if (!this::subject.isInitialized || !this::body.isInitialized) {
                throw BadEmailDataException()
            }

            val sender = EmailHelper(AppPreferences.email, AppPreferences.password)
            return sender.sendMail(subject, body, AppPreferences.email, AppPreferences.emailSendAddress)

        }

        override fun onPostExecute(result: Boolean?) {
            // A false result and a null result are both reported as a send error.
            if (result != true)
                Snackbar.make(weakRootView.get()!!, R.string.send_error, Snackbar.LENGTH_LONG).show()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.GONE
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

        fun showProgressDialog() {
            val dialog = ProgressDialog.show(weakContext.get(), "", weakContext.get()?.getString(R.string.sending), true)
            weakProgressDialog = WeakReference(dialog)
        }

        fun hideProgressDialog() {
            // It is created only on versions below API 28, matching the branch in onPostExecute.
            weakProgressDialog.get()?.dismiss()
        }

    }

    fun getReport() {
        // On the mail path only the request is sent here; the API path fetches the report and
        // rebuilds the history at once.
        if (AppPreferences.isEmailConfigured)
            SendEmail(rootView).execute()
        else
            Report(context!!, adapter).execute()
    }

    @SuppressLint("StaticFieldLeak")
    private class Report(context: Context, adapter: AdapterRechargeLogs) : AsyncTask<Void, Void, ArrayList<Recarga>>() {

        private val weakContext = WeakReference(context)
        /**
         * The progress bar is looked up on the activity, so the context passed in must be an
         * AppCompatActivity or this cast throws.
         */
        private val weakProgressBar = WeakReference((context as AppCompatActivity).findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>

        override fun onPreExecute() {
            super.onPreExecute()

            AppPreferences.init(weakContext.get()!!)
            (weakContext.get() as AppCompatActivity).window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.VISIBLE
            } else {
                showProgressDialog()
            }
        }

        fun showProgressDialog() {
            val dialog = ProgressDialog.show(weakContext.get(), "", weakContext.get()?.getString(R.string.sending), true)
            weakProgressDialog = WeakReference(dialog)
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Recarga> {
            val response = getReport(AppPreferences.token)

            // The local history is replaced only by an ApiReport; an error response leaves it as
            // it is.
            if (response is ApiReport)
                // Called without the removeUnknown preference that ClearHistory passes.
                cleanHistory()

            if (response is ApiReport) {
                for (number in response.data) {
                    writeRecharge(ModelRecharge(number))
                }
            }
            // Returned in both cases, so the list is reloaded from the store even when the report
            // failed.
            return getAllRecharge()
        }

        override fun onPostExecute(result: ArrayList<Recarga>?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.GONE
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            if (weakAdapter.get() != null && result != null) {
                weakAdapter.get()!!.removeAll()
                weakAdapter.get()!!.add(result)
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    internal class ApiUpdate(context: Context, adapter: AdapterRechargeLogs) : AsyncTask<String, Void, ArrayList<Recarga>>() {

        private val weakContext = WeakReference(context)
        private val weakProgressBar = WeakReference((context as AppCompatActivity).findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var ids: ArrayList<String>
        lateinit var message: String

        override fun onPreExecute() {
            super.onPreExecute()

            AppPreferences.init(weakContext.get()!!)
            (weakContext.get() as AppCompatActivity).window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.VISIBLE
            } else {
                showProgressDialog()
            }

            // The ids come from adapter.logs on the main thread, so only records loaded in the
            // list are polled. For example, logs with statuses pending, scheduled and one other
            // status give two ids.
            val adapterRecharges: ArrayList<Recarga> = weakAdapter.get()?.logs ?: ArrayList()
            ids = ArrayList()
            adapterRecharges.forEach {
                if (it.status == STATUS_PENDING || it.status == STATUS_SCHEDULED || it.status == STATUS_NOT_PROCESSED)
                    ids.add(it.id)
            }
        }

        override fun doInBackground(vararg params: String?): ArrayList<Recarga>? {
            // With nothing to poll, message stays uninitialized, so onPostExecute shows no toast.
            if (ids.isEmpty()) return null

            val statusResponse = statusBulk(AppPreferences.token, ids)
            // message is written on the background thread and read in onPostExecute. The
            // isInitialized check there covers the early return above.
            message = updateStatus(statusResponse)
            return getAllRecharge()
        }

        /**
         * Picks the toast text. A null response gives connection_error. An ApiBulkStatus with
         * result 1 writes the statuses and gives "updated". An ApiResponseError gives its error
         * text. Any other response gives an empty string, which onPostExecute does not show.
         */
        fun updateStatus(apiResponse: ApiResponse?): String {
            if (apiResponse == null) return weakContext.get()!!.resources.getString(R.string.connection_error)
            if (apiResponse is ApiBulkStatus && apiResponse.result == 1) {
                updateStatus(apiResponse.data)
                return weakContext.get()!!.resources.getString(R.string.updated)
            } else {
                if (apiResponse is ApiResponseError) {
                    return apiResponse.error
                }
            }
            return ""
        }

        /**
         * Each entry updates the stored record with the same id, using its estado and fecha, in
         * list order.
         */
        fun updateStatus(responses: ArrayList<ApiBulkStatus.StatusData>) {
            responses.forEach {
                updateRealmStatus(it.id, it.estado, it.fecha)
            }
        }

        override fun onPostExecute(result: ArrayList<Recarga>?) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.GONE
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            // When doInBackground returned early, result is null and the list is left as it was.
            if (weakAdapter.get() != null && result != null) {
                weakAdapter.get()!!.removeAll()
                weakAdapter.get()!!.add(result)
            }

            if (::message.isInitialized) {
                if (message.isNotEmpty())
                    Toast.makeText(weakContext.get(), message, Toast.LENGTH_LONG).show()

            }
        }


        fun showProgressDialog() {
            val dialog = ProgressDialog.show(weakContext.get(), "", weakContext.get()?.getString(R.string.sending), true)
            weakProgressDialog = WeakReference(dialog)
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }
    }

    /**
     * No sending happens here; sendRecharge runs only after the dialog is confirmed.
     */
    override fun onResendRecharge(num: Recarga) {

        buildConfirmDialog(context!!, num)
    }

    internal fun sendRecharge(num: Recarga) {
        // The Recarga is marked pending before the task starts, so the ModelRecharge or the mailed
        // JSON built from it carries STATUS_PENDING.
        num.status = STATUS_PENDING
        if (AppPreferences.isEmailConfigured)
            ResendEmail(rootView, num, adapter).execute()
        else
            ResendApi(rootView, num, adapter).execute()
    }

    @SuppressLint("StaticFieldLeak")
    private class ResendApi(rootView: View, val num: Recarga, adapter: AdapterRechargeLogs?) : AsyncTask<String, Void, String>() {

        private val weakRootView = WeakReference(rootView)
        private val weakContext = WeakReference(rootView.context)
        private val weakAdapter = WeakReference(adapter)
        private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var forSend: ArrayList<Recarga>

        override fun onPreExecute() {
            super.onPreExecute()
            AppPreferences.init(weakRootView.get()!!.context)
            (weakContext.get() as AppCompatActivity).window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.VISIBLE
            } else {
                showProgressDialog()
            }
            // The list holds only num, but doInBackground and oneByOne loop over it and would
            // handle more entries the same way.
            forSend = ArrayList()
            forSend.add(num)
        }

        override fun doInBackground(vararg params: String?): String {
            val map = LinkedHashMap<String, ModelRecharge>()
            for (i in 0 until forSend.size) {
                // The new model's id is written back into the Recarga so that oneByOne can find
                // the model by r.id; without that line the lookup would miss and the send would
                // count as a failure.
                val order = ModelRecharge(forSend[i], AppPreferences.consecutive, forSend[i].label, forSend[i].price)
                map[order.id] = order
                forSend[i].id = order.id
            }
            return oneByOne(map)
        }

        /**
         * Sends the entries in order and stops at the first failure. It returns an empty string
         * when every entry was accepted, the API's error text when result is 0, and "-1" when
         * there was no response or no matching model. Models accepted before a failure stay
         * written.
         */
        private fun oneByOne(models: LinkedHashMap<String, ModelRecharge>): String {
            for (r in forSend) {
                val response = apiRecharge(AppPreferences.token, r.id, r.number, r.price, r.label)

                val model = models[r.id]

                // Any result other than 0 counts as accepted, and the response's estado becomes
                // the model's status before it is written.
                if (response != null && model != null && response.result != 0) {
                    model.setStatus(response.estado)
                    writeRecharge(model)
                } else {
                    return if (response != null && response.result == 0) {
                        (response as ApiRechargeResponseError).error
                    } else {
                        "-1"
                    }
                }
            }
            return ""
        }

        override fun onPostExecute(resp: String) {

            when {
                // consecutive only grows after a full success, so a failed attempt's value is used
                // again. For example, with 7 a success leaves 8, while a failure leaves 7 and the
                // retry builds its model with 7.
                resp.isEmpty() -> AppPreferences.consecutive++
                resp == "-1" -> Snackbar.make(weakRootView.get()!!, R.string.send_error, Snackbar.LENGTH_LONG)
                        .setAction(R.string.try_again) {
                            retry()
                        }.show()
                else -> Snackbar.make(weakRootView.get()!!, resp, Snackbar.LENGTH_LONG).setAction(R.string.try_again) {
                    retry()
                }.show()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.GONE
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            // The list is reloaded whatever the outcome, so statuses written before a failure also
            // appear.
            if (weakRootView.get() != null && weakAdapter.get() != null) {
                LoadInfo(weakRootView.get()!!, weakAdapter.get()!!).execute()
            }

        }

        /**
         * A new task is created because an AsyncTask instance can only be executed once.
         */
        fun retry() {
            if (weakRootView.get() != null)
                ResendApi(weakRootView.get()!!, num, weakAdapter.get()).execute()
        }


        fun showProgressDialog() {
            val dialog = ProgressDialog.show(weakContext.get(), "", weakContext.get()?.getString(R.string.sending), true)
            weakProgressDialog = WeakReference(dialog)
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }

    }

    @SuppressLint("StaticFieldLeak")
    internal class ResendEmail(rootView: View, val num: Recarga, adapter: AdapterRechargeLogs?) : AsyncTask<String, Void, Boolean>() {

        private val weakRootView = WeakReference(rootView)
        private val weakContext = WeakReference(rootView.context)
        private val weakAdapter = WeakReference(adapter)
        private val weakProgressBar = WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var forSend: ArrayList<Recarga>
        private lateinit var send: Recharge
        lateinit var subject: String
        lateinit var body: String

        override fun onPreExecute() {
            super.onPreExecute()

            AppPreferences.init(weakRootView.get()!!.context)
            (weakContext.get() as AppCompatActivity).window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.VISIBLE
            } else {
                showProgressDialog()
            }

            forSend = ArrayList()
            forSend.add(num)

            val token = AppPreferences.token
            val time = (System.currentTimeMillis() / 1000).toString()
            send = Recharge(token, "recharge", time, forSend)

            val json = com.google.gson.Gson().toJson(send)

            subject = "recharge"
            body = encode64(json)
        }

        override fun doInBackground(vararg params: String?): Boolean {
            if (!this::subject.isInitialized || !this::body.isInitialized) {
                throw BadEmailDataException()
            }

            val sender = EmailHelper(AppPreferences.email, AppPreferences.password)
            val success = sender.sendMail(subject, body, AppPreferences.email, AppPreferences.emailSendAddress, null, "records@mail.example")

            if (success)
                // send.phones is the same list that was serialized into the body, so the stored
                // records match what was mailed.
                writeRecharge(send.phones, AppPreferences.consecutive)

            return success
        }

        override fun onPostExecute(result: Boolean?) {

            // A false or null result shows the error with a retry action, and consecutive is left
            // unchanged.
            when (result) {
                true -> AppPreferences.consecutive++
                else -> Snackbar.make(weakRootView.get()!!, R.string.send_error, Snackbar.LENGTH_LONG)
                        .setAction(R.string.try_again) {
                            retry()
                        }.show()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.visibility = View.GONE
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            if (weakRootView.get() != null && weakAdapter.get() != null) {
                LoadInfo(weakRootView.get()!!, weakAdapter.get()!!).execute()
            }
        }

        fun retry() {
            if (weakRootView.get() != null)
                ResendEmail(weakRootView.get()!!, num, weakAdapter.get()).execute()
        }


        fun showProgressDialog() {
            val dialog = ProgressDialog.show(weakContext.get(), "", weakContext.get()?.getString(R.string.sending), true)
            weakProgressDialog = WeakReference(dialog)
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }
    }

    /**
     * Returns false without showing anything if the layout lacks the check box or the message
     * view; otherwise it shows the dialog and returns true. onResendRecharge ignores this value.
     */
    private fun buildConfirmDialog(context: Context, num: Recarga): Boolean {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_send, null)

        val box = dialogView.findViewById<CheckBox>(R.id.send_check) ?: return false

        val message = String.format(context.getString(R.string.confirm_resend_message), num.number)

        dialogView.findViewById<TextView>(R.id.message)?.run { this.text = message }
                ?: return false

        // The positive button gets a null listener here and its real one in the show listener.
        // AlertDialog closes itself when a button with a builder listener is pressed, and
        // overriding the button's click listener keeps the dialog open while the box is unticked.
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.confirm_send_title)
                .setView(dialogView)
                .setPositiveButton(R.string.send, null)
                .create()


        // The positive button only sends once the confirmation box is ticked
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener {
                        if (box.isChecked) {
                            sendRecharge(num)
                            dialog.dismiss()
                        }
                    }
        }

        // With the box unticked, pressing send does nothing; once it is ticked, the same press
        // calls sendRecharge and closes the dialog.
        dialog.show()
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentHistory {
            return FragmentHistory()
        }
    }
}
