/*
 * Shows a list of recharges in a RecyclerView, grouped under date and time headers, and lets the
 * user act on a recharge by tapping its status icon. The adapter builds a display list from its
 * logs and inserts a null entry as a header before the first recharge of each new minute. View
 * types, binding and header text are all read from that display list. Tapping a pending or
 * scheduled icon opens a dialog whose buttons either send an email request or call the API,
 * depending on whether email is configured in AppPreferences. The API path runs ApiAction in the
 * background, writes results to local storage, reloads every recharge and replaces the adapter's
 * contents, which notifies the change listener; both background tasks block touches on the
 * activity window while progress is shown.
 */
package com.eldelin.qvatelrecargas.adapters

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.email.BadEmailDataException
import com.eldelin.qvatelrecargas.email.EmailHelper
import com.eldelin.qvatelrecargas.gson.ApiBulkStatus
import com.eldelin.qvatelrecargas.gson.ApiResponse
import com.eldelin.qvatelrecargas.gson.ApiResponseError
import com.eldelin.qvatelrecargas.gson.hashString
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.removeRecharge
import com.eldelin.qvatelrecargas.realm.updateStatus
import com.eldelin.qvatelrecargas.spring.cancelRecharge
import com.eldelin.qvatelrecargas.spring.statusBulk
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.encode64
import com.eldelin.qvatelrecargas.utils.log
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap

/**
 * Keeps two lists: logs is the source data, and recharges is the display list rebuilt from it,
 * where every null entry is a header row.
 */
class AdapterRechargeLogs(logs: ArrayList<Recarga>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the same ArrayList the caller passed in, so add and removeAll also change the
     * caller's list.
     */
    var logs = logs
        private set
    /**
     * Adapter positions index this list, not logs, so any change to logs must be followed by
     * createItemsList before the views are notified.
     */
    var recharges = ArrayList<Recarga?>()
        private set

    private var listener: OnAdapterChangeListener? = null
    private var resendListener: OnResendRechargeListener? = null

    init {
        // Builds the display list at construction so getItemCount is correct before the first
        // layout pass.
        createItemsList()
    }

    private fun createItemsList() {
        createItemsList(null)
    }

    /**
     * Walks logs in order and keeps recharges whose number or label contains the search text,
     * ignoring case; a null or empty search keeps all of them. The dates map remembers every
     * minute already given a header across the whole pass, so logs not sorted by time can put a
     * later item under an earlier header.
     */
    private fun createItemsList(search: String?) {
        this.recharges.clear()
        val dates = HashMap<Long, Boolean>()
        for (recarga in logs) {
            // Apply filter
            val r = if (search == null || search.isEmpty()
                    || recarga.number.contains(search, true)
                    || recarga.label.contains(search, true)) recarga else null
            // Add null to list as header
            val minuteTimestamp = if (r != null) r.realDatetime / 60000 else -1L
            // A missing map entry means this is the first kept recharge of that minute, so a
            // header is added before it.
            if (r != null && dates[minuteTimestamp] == null) {
                dates[minuteTimestamp] = true
                this.recharges.add(null)
            }
            // Add recharges
            if (r != null) {
                this.recharges.add(r)
            }
        }
    }

    fun setOnAdapterChangeListener(listener: OnAdapterChangeListener?) {
        this.listener = listener
    }

    fun setOnResendListener(listener: OnResendRechargeListener?) {
        this.resendListener = listener
    }

    /**
     * Always passes the full, unfiltered logs list, not the filtered display list.
     */
    private fun notifyListener() {
        if (listener != null) {
            listener!!.onAdapterChange(logs)
        }
    }

    // Adapter

    override fun getItemViewType(position: Int): Int {
        // Null entries are headers, which is what onBindViewHolder and onCreateViewHolder rely on
        // to pick the holder class.
        return if (recharges[position] == null) HEADER else ITEM
    }

    override fun getItemCount(): Int {
        return recharges.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because onCreateViewHolder creates the holder class that matches each
        // view type.
        if (holder.itemViewType == HEADER) {
            bindHeader(holder as LogHeaderHolder, position)
        } else {
            bindItem(holder as LogItemHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == HEADER) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_recharge_log_header, parent, false)
            holder = LogHeaderHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_recharge_log_item, parent, false)
            holder = LogItemHolder(view)
        }
        return holder
    }

    /**
     * The filter is not stored: add rebuilds without it, so a later add shows every recharge
     * again.
     */
    fun search(search: String) {
        createItemsList(search)
        notifyDataSetChanged()
    }

    /**
     * Appends to logs, rebuilds the unfiltered display list, refreshes every row, then reports the
     * new logs to the listener.
     */
    fun add(recharges: ArrayList<Recarga>) {
        logs.addAll(recharges)
        createItemsList()
        notifyDataSetChanged()
        notifyListener()
    }

    fun removeAll() {
        // The size is taken before clearing so notifyItemRangeRemoved covers every old row.
        val size = recharges.size
        // Removing a list's elements from itself leaves it empty.
        recharges.removeAll(recharges)
        notifyItemRangeRemoved(0, size)
        logs.removeAll(logs)
        notifyListener()
    }

    /**
     * A header shows the date and time of the first non-null row after it, which is the recharge
     * that opened this header's minute; if none follows, both texts show "--".
     */
    private fun bindHeader(holder: LogHeaderHolder, position: Int) {
        val context = holder.itemView.context
        var item: Recarga? = null
        for (i in position + 1 until recharges.size) {
            val temp = recharges[i]
            if (temp != null) {
                item = temp
                break
            }
        }
        // Format date and hour of the recharge
        val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            SimpleDateFormat("d MMM yyyy", context.resources.configuration.locales[0])
        else
            SimpleDateFormat("d MMM yyyy", context.resources.configuration.locale)
        val hourFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // "h:mma" is a 1–12 hour with AM/PM, so 12:30 PM is shown as 12:30PM.
            SimpleDateFormat("h:mma", context.resources.configuration.locales[0])
        else
            SimpleDateFormat("h:mma", context.resources.configuration.locale)

        // Create texts
        holder.date.text = if (item == null) "--" else dateFormat.format(Date(item.realDatetime))
        holder.hour.text = if (item == null) "--" else hourFormat.format(Date(item.realDatetime))
    }

    /**
     * Item rows are assumed non-null because getItemViewType only returns ITEM for non-null
     * entries.
     */
    private fun bindItem(holder: LogItemHolder, position: Int) {
        val context = holder.itemView.context
        val status = holder.status

        status.setImageResource(getStatusIcon(recharges[position]!!.status))
        status.setColorFilter(getIconColor(context, recharges[position]!!.status))
        // toInt drops any fraction of the price, so 20.9 would show as 20.
        holder.price.text = recharges[position]!!.price.toInt().toString()
        holder.number.text = recharges[position]!!.number
        holder.label.text = recharges[position]!!.label
        // Pending opens the dialog with only the update button, scheduled adds the cancel button,
        // failed hands the recharge to the resend listener, and other statuses only show a toast.
        // The listener reads the row at the position captured when the row was bound.
        holder.status.setOnClickListener {
            when (recharges[position]!!.status) {
                STATUS_PENDING -> {
                    // Constructing LogsAction shows its dialog from init, so the instance is not
                    // kept.
                    LogsAction(context, recharges[position]!!.id, 1)
                }
                STATUS_FAILED -> {
                    resendNumber(recharges[position])
                }
                STATUS_SCHEDULED -> {
                    LogsAction(context, recharges[position]!!.id, 2)
                }
                STATUS_RECHARGED -> {
                    Toast.makeText(context, R.string.recharged, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(context, R.string.unknown, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Does nothing when the recharge is null or no resend listener is set.
     */
    private fun resendNumber(num: Recarga?) {
        if (num != null && this.resendListener != null) {
            this.resendListener!!.onResendRecharge(num)
        }
    }

    /**
     * Any status not listed, pending included, gets the sent icon.
     */
    private fun getStatusIcon(status: Int): Int {
        return when (status) {
            STATUS_FAILED -> R.drawable.ic_action_error
            STATUS_SCHEDULED -> R.drawable.ic_action_time
            STATUS_RECHARGED -> R.drawable.ic_action_ok
            else -> R.drawable.ic_action_sent
        }
    }

    private fun getIconColor(context: Context, status: Int): Int {
        return when (status) {
            STATUS_FAILED -> getColor(context, R.color.button_red_normal)
            STATUS_SCHEDULED -> getColor(context, R.color.button_orange_normal)
            STATUS_RECHARGED -> getColor(context, R.color.button_green_normal)
            else -> getColor(context, R.color.button_grey_normal)
        }
    }

    /**
     * On API 23 and later the theme-aware overload is used; older versions use the single-argument
     * form.
     */
    private fun getColor(context: Context, resource: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            context.resources.getColor(resource, context.theme)
        else
            context.resources.getColor(resource)
    }

    /**
     * The id is wrapped in a list because ApiAction takes a list, and for cancel it only reads the
     * first element.
     */
    private fun cancelByApi(context: Context, id: String) {
        val list = ArrayList<String>()
        list.add(id)
        ApiAction(context, this, list, "cancel").execute()
    }

    /**
     * The list may end up empty, in which case ApiAction returns null and the adapter is left
     * unchanged.
     */
    private fun statusByApi(context: Context) {
        // Only recharges with status 0 or 2 are queried
        val list = ArrayList<String>()
        for (recarga in logs) {
            if (recarga.status != STATUS_PENDING && recarga.status != STATUS_SCHEDULED) {
                continue
            }
            list.add(recarga.id)
        }
        ApiAction(context, this, list, "getStatus").execute()
    }

    // Action of log, a non-static inner class
    //////////////////////////////////////////
    inner class LogsAction(val context: Context, private val id: String, actionCount: Int) : DialogInterface.OnClickListener {

        /**
         * The dialog is built and shown as soon as the object is created, with this instance as
         * the click listener. The update button is always present, while the cancel button is
         * added only when actionCount is 2.
         */
        init {
            AlertDialog.Builder(context)
                    .setTitle(R.string.action)
                    .setMessage(R.string.action_message)
                    .setPositiveButton(R.string.update, this)
                    .apply {
                        if (actionCount == 2) { // Cancel only if status is pending
                            this.setNegativeButton(R.string.cancel, this@LogsAction)
                        }
                    }
                    .show()
        }

        /**
         * AppPreferences is initialised before reading isEmailConfigured, which selects between
         * the email request and the direct API call.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            AppPreferences.init(context)
            if (AppPreferences.isEmailConfigured) {
                // Send email to server
                sendEmail(which)
            } else {
                // Communicate with server by API
                requestByApi(which)
            }
        }

        /**
         * The positive button refreshes every pending or scheduled recharge, not just this one.
         * The negative button cancels only this id, and any other button does nothing.
         */
        private fun requestByApi(which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Update status of all recharges
                    statusByApi(context)
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Cancel this recharge only
                    cancelByApi(context, id)
                }
                else -> {}
            }
        }

        /**
         * Unlike the API path, a status request by email carries only this recharge's id. Buttons
         * other than positive and negative give an empty action, so no email is sent.
         */
        private fun sendEmail(which: Int) {
            val action = when (which) {
                DialogInterface.BUTTON_POSITIVE -> "getStatus"
                DialogInterface.BUTTON_NEGATIVE -> "cancel"
                else -> ""
            }
            if (action.isNotEmpty()) {
                SendEmail(context, id, action).execute()
            }
        }
    }

    // Async task to send email
    ///////////////////////////
    class SendEmail(context: Context, val id: String, val action: String) : AsyncTask<String, Void, Boolean>() {

        /**
         * Weak references keep the running task from holding the activity; the cast on the next
         * line throws ClassCastException unless the context is an AppCompatActivity.
         */
        private val weakContext = WeakReference(context)
        private val weakProgressBar = WeakReference((context as AppCompatActivity).findViewById<ProgressBar>(R.id.progressbar))
        /**
         * Set only by showProgressDialog, which runs below API 28, and read only by
         * hideProgressDialog on the same path.
         */
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>

        private lateinit var subject: String
        private lateinit var body: String

        /**
         * Runs on the UI thread before doInBackground: it blocks touches on the window, shows
         * progress, and builds the subject and body the worker thread needs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            AppPreferences.init(weakContext.get()!!)
            (weakContext.get() as AppCompatActivity).window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.apply {
                    visibility = View.VISIBLE
                }
            } else {
                showProgressDialog()
            }
            // Current time in whole seconds.
            val time = System.currentTimeMillis()/1000
            // A TreeMap sorts its keys, so the JSON fields always come out as action, code, date,
            // id and token in that order.
            val json = TreeMap<String, String>()
            json["action"] = action
            json["token"] = AppPreferences.token
            json["date"] = time.toString()
            // The hashed input is the token followed directly by the seconds value, so token "abc"
            // at time 1000 gives "abc1000".
            json["code"] = hashString("SHA-1", AppPreferences.token+time)
            json["id"] = id
            this.subject = action
            log(this.subject)
            this.body = encode64(Gson().toJson(json))
        }

        /**
         * Runs on a worker thread and throws if onPreExecute did not set subject and body. Cancel
         * requests pass two extra arguments to sendMail, a null and one more address, while status
         * requests use the four-argument form; both send from and authenticate with the configured
         * account.
         */
        override fun doInBackground(vararg params: String?): Boolean? {
            // Check if subject and body are initialized
            if (!this::subject.isInitialized || !this::body.isInitialized) {
                throw BadEmailDataException()
            }
            // Send email to contact
            if (action == "cancel") {
                val helper = EmailHelper(
                        AppPreferences.email,
                        AppPreferences.password
                )
                return helper.sendMail(
                        subject,
                        body,
                        AppPreferences.email,
                        AppPreferences.emailSendAddress,
                        null,
                        "recargas-copy@mail.example"
                )
            } else {
                val helper = EmailHelper(
                        AppPreferences.email,
                        AppPreferences.password
                )
                return helper.sendMail(
                        subject,
                        body,
                        AppPreferences.email,
                        AppPreferences.emailSendAddress
                )
            }
        }

        /**
         * Back on the UI thread, a null or false result shows the send error, then progress is
         * hidden and touches are allowed again.
         */
        override fun onPostExecute(result: Boolean?) {
            if (result != true) {
                Toast.makeText(weakContext.get(), R.string.send_error, Toast.LENGTH_LONG).show()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.apply {
                    visibility = View.GONE
                }
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }

        /**
         * Shows an indeterminate dialog with an empty title and the sending text.
         */
        fun showProgressDialog() {
            weakProgressDialog = WeakReference(ProgressDialog.show(weakContext.get(), "",
                    weakContext.get()?.getString(R.string.sending), true))
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }
    }

    // async task to get and cancel recharge
    ////////////////////////////////////////
    private class ApiAction(context: Context, adapter: AdapterRechargeLogs, val ids: ArrayList<String>, val action: String) : AsyncTask<String, Void, ArrayList<Recarga>>() {

        /**
         * Same pattern as SendEmail: weak references to the activity, its progress bar and the
         * adapter, so the task does not keep them alive.
         */
        private val weakContext = WeakReference(context)
        private val weakProgressBar = WeakReference((context as AppCompatActivity).findViewById<ProgressBar>(R.id.progressbar))
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private val weakAdapter = WeakReference(adapter)

        private lateinit var message: String

        /**
         * Blocks touches and shows progress exactly as SendEmail does.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            // Show connection progress
            AppPreferences.init(weakContext.get()!!)
            (weakContext.get() as AppCompatActivity).window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.apply {
                    visibility = View.VISIBLE
                }
            } else {
                showProgressDialog()
            }
        }

        /**
         * An empty id list returns null, so onPostExecute leaves the adapter alone. Cancel sends
         * only the first id, while status sends them all. After the response is applied to
         * storage, every stored recharge is reloaded to refill the adapter.
         */
        override fun doInBackground(vararg params: String?): ArrayList<Recarga>? {
            if (ids.isEmpty()) {
                return null
            }
            val response = if (action == "cancel") {
                cancelRecharge(AppPreferences.token, ids[0])
            } else {
                statusBulk(AppPreferences.token, ids)
            }
            // message is set here on the worker thread and read in onPostExecute.
            message = if (action == "cancel") {
                doCancel(response, ids[0])
            } else {
                updateStatus(response)
            }
            return getAllRecharge()
        }

        /**
         * A null response gives the connection error text, a bulk status with result 1 applies its
         * data and gives the updated text, and an error response gives its own text. Anything else
         * gives an empty string, which shows no toast.
         */
        fun updateStatus(apiResponse: ApiResponse?): String {
            return if (apiResponse == null) {
                // No connection error
                weakContext.get()!!.resources.getString(R.string.connection_error)
            } else if (apiResponse is ApiBulkStatus && apiResponse.result == 1) {
                // Get status of all recharges
                updateStatus(apiResponse.data)
                weakContext.get()!!.resources.getString(R.string.updated)
            } else if (apiResponse is ApiResponseError) {
                // Code error
                apiResponse.error
            } else ""
        }

        fun updateStatus(responses: ArrayList<ApiBulkStatus.StatusData>) {
            for (data in responses) {
                // Three arguments resolve to the imported storage updateStatus, not to the
                // overloads in this class.
                updateStatus(data.id, data.estado, data.fecha)
                log("Recarga con id ${data.id} y estado ${data.estado}")
            }
        }

        /**
         * A null response gives the unknown error text and an error response gives its own text.
         * Result 1 removes the recharge from storage and gives the cancelled text, and anything
         * else gives an empty string.
         */
        fun doCancel(apiResponse: ApiResponse?, id: String): String {
            if (apiResponse == null) {
                return weakContext.get()!!.resources.getString(R.string.unknown_error)
            }
            if (apiResponse is ApiResponseError) {
                return apiResponse.error
            }
            if (apiResponse.result == 1) {
                removeRecharge(id)
                log("Eliminar recarga con id $id")
                return weakContext.get()!!.resources.getString(R.string.cancelled)
            }
            return ""
        }

        /**
         * Hides progress and allows touches again before touching the adapter.
         */
        override fun onPostExecute(result: ArrayList<Recarga>?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                weakProgressBar.get()?.apply {
                    visibility = View.GONE
                }
            } else {
                hideProgressDialog()
            }
            (weakContext.get() as AppCompatActivity).window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            //Update the content of the adapter
            if (weakAdapter.get() != null && result != null) {
                // removeAll then add fires the change listener twice, first with an empty list and
                // then with the reloaded recharges.
                weakAdapter.get()!!.removeAll()
                weakAdapter.get()!!.add(result)
            }
            // Show message's info
            if (message.isNotEmpty())
                Toast.makeText(weakContext.get(), message, Toast.LENGTH_LONG).show()
        }

        fun showProgressDialog() {
            weakProgressDialog = WeakReference(ProgressDialog.show(weakContext.get(), "",
                    weakContext.get()?.getString(R.string.sending), true))
        }

        fun hideProgressDialog() {
            weakProgressDialog.get()?.dismiss()
        }
    }

    // Holders
    //////////
    open inner class LogHeaderHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Header views for the date and the time of the first recharge in the group.
         */
        var date: TextView = mView.findViewById(R.id.header_title)
        var hour: TextView = mView.findViewById(R.id.header_subtitle)
    }

    open inner class LogItemHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Item views for the phone number, price, label and status icon; the status icon also
         * carries the click action.
         */
        var number: TextView = mView.findViewById(R.id.log_number)
        var price: TextView = mView.findViewById(R.id.log_price)
        var label: TextView = mView.findViewById(R.id.log_label)
        var status: ImageView = mView.findViewById(R.id.log_status)
    }

    // Listeners
    ////////////
    interface OnAdapterChangeListener {
        /**
         * Called after add and after removeAll with the full, unfiltered logs list.
         */
        fun onAdapterChange(newData: ArrayList<Recarga>)
    }

    interface OnResendRechargeListener {
        /**
         * Called only for a recharge whose status is failed when its icon is tapped.
         */
        fun onResendRecharge(num: Recarga)
    }

    companion object {
        /**
         * View type codes; the two values only need to differ.
         */
        const val HEADER = 1
        const val ITEM = 2
    }
}
