/*
 * Hosts the recharge list screen. Phone numbers come in from the text field, the contact picker or
 * the clipboard, are cleaned, and are added to an AdapterRecarga. The list is sent as one batch
 * after a confirmation dialog. When an email account is configured, SendEmail mails the batch;
 * otherwise SendApi calls the API, sending more than five items in one bulk request and fewer as
 * one request each. Both tasks block touches on the window and show progress while they run, pass
 * the results to writeRecharge and advance AppPreferences.consecutive on success, then clear the
 * list; on failure they offer a retry snackbar. Each time the fragment is attached, the first view
 * it creates also starts one email check and one history cleanup.
 */
package com.eldelin.qvatelrecargas.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.eldelin.qvatelrecargas.MainActivity
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.adapters.AdapterRecarga
import com.eldelin.qvatelrecargas.email.BadEmailDataException
import com.eldelin.qvatelrecargas.email.EmailHelper
import com.eldelin.qvatelrecargas.email.ReceiveEmail
import com.eldelin.qvatelrecargas.gson.ApiResponseError
import com.eldelin.qvatelrecargas.gson.Recharge
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.cleanUnknown
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.spring.recharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.buildEditDialog
import com.eldelin.qvatelrecargas.utils.cleanPhoneNumber
import com.eldelin.qvatelrecargas.utils.clearClipboard
import com.eldelin.qvatelrecargas.utils.encode64
import com.eldelin.qvatelrecargas.utils.getAllNumbers
import com.eldelin.qvatelrecargas.utils.getNumberByID
import com.eldelin.qvatelrecargas.utils.getTextFromClipboard
import com.eldelin.qvatelrecargas.utils.hideKeyboard
import com.eldelin.qvatelrecargas.utils.isValidPhone
import com.eldelin.qvatelrecargas.utilsx.backup

import java.lang.ref.WeakReference

/**
 * The fragment listens to the bottom bar, the accept button and the comment dialog's buttons, so
 * the two onClick overloads below are told apart only by their parameter types.
 */
class FragmentMain : Fragment(),
    BottomNavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener,
    DialogInterface.OnClickListener {

    /**
     * Set to true on each attach and cleared in onViewCreated, so the email check and cleanup
     * start once per attach, not every time the view is rebuilt.
     */
    private var checkNewEmails = true

    private lateinit var rootView: View
    private lateinit var number: AppCompatEditText
    private lateinit var adapterRecharge: AdapterRecarga
    /**
     * Words passed in through newInstance and handed to both the adapter and the comment dialog;
     * null when the fragment was created without arguments.
     */
    private var words: ArrayList<String>? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        checkNewEmails = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        checkNewEmails = true
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(requireActivity())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            words = it.getStringArrayList(ARG_WORDS)
        }
    }

    /**
     * EditText of the comment dialog, kept so the dialog's button callback can read what was
     * typed; it stays set after the dialog closes.
     */
    private var dialogComment: EditText? = null

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_paste ->
                with(requireContext()) {
                    val paste = getTextFromClipboard(this)
                    if (paste.isEmpty())
                        Snackbar.make(rootView, R.string.empty_clipboard, Snackbar.LENGTH_SHORT).show()
                    else {
                        // Every number found in the pasted text is added at the default price, and
                        // the clipboard is then cleared even when no number was found; the
                        // snackbar below covers that case.
                        val numbers = getAllNumbers(paste)
                        adapterRecharge.add(numbers, AppPreferences.defaultPrice.toFloat())
                        clearClipboard(this)
                        if (numbers.isEmpty())
                            Snackbar.make(
                                rootView,
                                R.string.no_numbers_clipboard,
                                Snackbar.LENGTH_SHORT
                            ).show()
                    }
                }

            // Only the accept button of this dialog clears the list; cancel just closes it.
            R.id.action_remove -> with(requireContext()) { buildRemoveDialog(this) }
            R.id.action_comment -> {
                // When a comment already exists, the dialog is prefilled with it so editing starts
                // from that text; this fragment is passed as the dialog's button listener.
                dialogComment = if (adapterRecharge.getComment().length == 0) {
                    buildEditDialog(
                        requireContext(), R.string.global_label,
                        null, R.string.global_label,
                        InputType.TYPE_CLASS_TEXT, this, null, words
                    )
                } else {
                    buildEditDialog(
                        requireContext(), R.string.global_label,
                        adapterRecharge.getComment(), R.string.global_label,
                        InputType.TYPE_CLASS_TEXT, this, null, words
                    )
                }
            }
        }
        // Returning false tells the bottom bar not to show the tapped item as selected, so these
        // items act as one-shot buttons rather than tabs.
        return false
    }

    /**
     * Any button of the comment dialog lands here. Empty text leaves the adapter's comment
     * unchanged, so a comment cannot be cleared by submitting an empty field.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (dialogComment != null) {
            if (dialogComment?.text?.isNotEmpty() == true) {
                adapterRecharge.setComment(dialogComment!!.text.toString())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The adapter is built only once per fragment instance, so the list survives the view
        // being destroyed and recreated.
        if (!this::adapterRecharge.isInitialized)
            adapterRecharge = AdapterRecarga(words)

        val view = inflater.inflate(R.layout.fragment_main, container, false)
        rootView = view

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Preferences are initialized before any of them is read below.
        AppPreferences.init(requireContext())

        if (AppPreferences.firstRun) {
            AppPreferences.firstRun = false
        }

        val bottomBar = view.findViewById<BottomNavigationView>(R.id.navigation)
        bottomBar.setOnNavigationItemSelectedListener(this)
        // Marks the second menu item as checked each time the view is created.
        bottomBar.menu.getItem(1).isChecked = true

        val recycler = view.findViewById<RecyclerView>(R.id.recarga_recycler)
        recycler.adapter = adapterRecharge

        view.findViewById<View>(R.id.button_accept).setOnClickListener(this)

        number = view.findViewById(R.id.number)
        // Any editor action, not only Done, tries to add the typed number, and returning true
        // consumes the event.
        number.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                addNumber(v.text.toString())
                return true
            }
        })

        // ReceiveEmail goes to the thread pool so it does not queue behind PrepareHistory, which
        // uses AsyncTask's default serial executor. Without email configuration, the flag is still
        // cleared, so nothing is tried again until the next attach.
        if (AppPreferences.isEmailConfigured && checkNewEmails) {
            ReceiveEmail(rootView, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            PrepareHistory().execute()
            checkNewEmails = false
        } else if (!AppPreferences.isEmailConfigured && checkNewEmails) {
            checkNewEmails = false
        }

        // Opens the phone-number picker; the chosen row comes back in onActivityResult under the
        // PICK_CONTACT request code.
        view.findViewById<View>(R.id.contact_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val contactPickerIntent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                )
                startActivityForResult(contactPickerIntent, PICK_CONTACT)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                PICK_CONTACT -> {
                    var number = ""
                    // The picked row's id is the last path segment of the returned URI. A missing
                    // URI, an empty id or no number for that id adds nothing.
                    val id: String = data?.data?.lastPathSegment ?: ""
                    if (id.isNotEmpty())
                        number = getNumberByID(requireContext(), id) ?: ""

                    if (number.isNotEmpty())
                        addNumber(number)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The menu is reset only when the host is a MainActivity.
        if (activity is MainActivity) (activity as MainActivity).changeMenu(null)
    }

    override fun onClick(v: View) {
        addNumber(number.text.toString())
    }

    private fun addNumber(num: String) {
        // Invalid input stays in the field so it can be corrected. Valid input is cleaned and
        // added as one pending copy at the default price with an empty label, and then the field
        // is emptied.
        if (!isValidPhone(num)) {
            Snackbar.make(rootView, R.string.invalid_number, Snackbar.LENGTH_SHORT).show()
        } else {
            val cleanNum = cleanPhoneNumber(num)
            adapterRecharge.add(
                Recarga(cleanNum, AppPreferences.defaultPrice.toFloat(), 1, "", STATUS_PENDING, null))
            number.setText("")
        }
    }

    /**
     * Public entry point for sending: it reinitializes preferences and shows the confirmation
     * dialog only when the list has items.
     */
    fun send(): Unit = with(requireContext()) {
        AppPreferences.init(this)

        if (adapterRecharge.recargas.isNotEmpty())
            buildConfirmDialog(this)
        else
            Snackbar.make(rootView, R.string.empty_list, Snackbar.LENGTH_SHORT).show()
    }

    internal fun sendRecharge() {
        // Email sending runs on the serial executor, while API sending runs on the thread pool.
        if (AppPreferences.isEmailConfigured)
            SendEmail(rootView, adapterRecharge).execute()
        else
            SendApi(rootView, adapterRecharge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns false without showing anything when the layout lacks the check box or the message
     * view, and true once the dialog is shown.
     */
    private fun buildConfirmDialog(context: Context): Boolean {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_send, null)

        val box = view.findViewById<CheckBox>(R.id.send_check) ?: return false
        view.findViewById<TextView>(R.id.message)?.setText(R.string.confirm_send_message)
            ?: return false

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.confirm_send_title)
            .setView(view)
            .setPositiveButton(R.string.send, null)
            .create()

        // The positive button gets its listener only after the dialog is shown, because a button
        // set through the builder dismisses the dialog on every click. With this listener, an
        // unchecked box leaves the dialog open and nothing is sent.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (box.isChecked) {
                            sendRecharge()
                            dialog.dismiss()
                        }
                    }
                })
            }
        })

        dialog.show()
        return true
    }

    private fun buildRemoveDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.action_remove)
            .setMessage(R.string.remove_message)
            .setPositiveButton(R.string.accept, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    adapterRecharge.removeAll()
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Sends the pending list to the API off the main thread. onPreExecute takes the items from the
     * adapter, doInBackground builds one ModelRecharge per item and picks bulk or per-item
     * sending, and onPostExecute updates the list and restores the UI.
     */
    private class SendApi internal constructor(rootView: View, adapter: AdapterRecarga) :
        AsyncTask<String, Void, Boolean>() {

        /**
         * Weak references keep a running task from holding the context, adapter and views alive.
         */
        private val weakContext: WeakReference<Context>
        private val weakAdapter: WeakReference<AdapterRecarga>
        private val weakRootView: WeakReference<View>
        private val weakProgressBar: WeakReference<ProgressBar>
        /**
         * Assigned only before Android P, which is also the only path where hideProgressDialog
         * reads it.
         */
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var forSend: ArrayList<Recarga>
        /**
         * Items whose per-item request got a response; after a failure, only these are taken off
         * the list.
         */
        private val sent = ArrayList<Recarga>()
        private var isBulk = false

        init {
            weakContext = WeakReference(rootView.context)
            weakAdapter = WeakReference(adapter)
            weakRootView = WeakReference(rootView)
            weakProgressBar = WeakReference(rootView.findViewById(R.id.progressbar))
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // The view's context must be an AppCompatActivity for this cast. Touches to the whole
            // window stay blocked until onPostExecute clears the flag.
            AppPreferences.init(weakRootView.get()!!.context)
            (weakContext.get() as AppCompatActivity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // From Android P on, the inline progress bar is used; older versions show a modal
            // ProgressDialog instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                weakProgressBar.get()?.visibility = View.VISIBLE
            else
                showProgressDialog()
            // The items are read from the adapter on the main thread before doInBackground starts,
            // and are passed to backup before any network call.
            forSend = weakAdapter.get()!!.getForSend()
            backup(forSend)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            var successfulSent = true

            // Each ModelRecharge takes the current consecutive value. Its id is copied back onto
            // the Recarga, so oneByOne can find the model again by item id.
            val models = LinkedHashMap<String, ModelRecharge>()
            for (i in forSend.indices) {
                val model =
                    ModelRecharge(
                        forSend[i],
                        AppPreferences.consecutive,
                        forSend[i].label,
                        forSend[i].price
                    )
                models[model.id] = model
                forSend[i].id = model.id
            }
            // Six or more items go in one bulk request; five or fewer go one request each. For
            // example, a list of 6 takes bulk and a list of 5 takes oneByOne.
            successfulSent = if (forSend.size > 5) {
                isBulk = true
                bulk()
            } else
                oneByOne(models)

            return successfulSent
        }

        private fun bulk(): Boolean {
            // On success, the whole list is written with the current consecutive; the per-item
            // models built in doInBackground are not used on this path.
            val response = recharge(AppPreferences.token, forSend)
            if (response != null && response !is ApiResponseError)
                writeRecharge(forSend, AppPreferences.consecutive)

            // An ApiResponseError counts as a failure, so the list stays for the retry.
            return response != null && response !is ApiResponseError
        }

        private fun oneByOne(models: LinkedHashMap<String, ModelRecharge>): Boolean {
            var allSentSuccessful = true
            for (item in forSend) {
                val response = recharge(
                    AppPreferences.token,
                    item.id,
                    item.number,
                    item.price,
                    item.label
                )
                val localModel = models[item.id]
                // A missing response marks the whole batch as failed; items that did succeed stay
                // written and are kept in sent, so onPostExecute takes them off the list.
                if (response == null || localModel == null) {
                    allSentSuccessful =  false
                } else {
                    // The stored status comes from the response's estado field, so it can differ
                    // from pending even when the request returned.
                    localModel.setStatus(response.estado)
                    writeRecharge(localModel)
                    sent.add(item)
                }
            }

            return allSentSuccessful
        }

        override fun onPostExecute(resp: Boolean?) {
            // A null or false result counts as failure. The consecutive is not advanced, so a
            // retry reuses the same value.
            if (resp == null || !resp) {
                // Each copy already sent comes off its row, so a retry sends only the failed ones.
                weakAdapter.get()?.let { adapter ->
                    for (item in sent) adapter.recargas.find { it.number == item.number }?.let {
                        // For example, a row with count 3 and one matching sent item is left with
                        // count 2, while a row with count 1 drops to 0 and is removed by its
                        // number.
                        if (--it.count < 1) adapter.remove(it.number)
                    }
                    adapter.notifyDataSetChanged()
                }
                weakRootView.get()?.let {
                    Snackbar.make(it, R.string.send_error, Snackbar.LENGTH_LONG)
                        .setAction(
                            R.string.try_again,
                            object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    retry()
                                }
                            })
                        .show()
                }
            } else {
                // The batch counter advances only after a fully successful send.
                AppPreferences.consecutive++
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                weakProgressBar.get()?.visibility = View.GONE
            else
                hideProgressDialog()

            (weakContext.get() as AppCompatActivity?)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // The list is cleared only after a full success and only once the window is touchable
            // again; after a failure, it keeps the unsent items for the retry.
            if (resp == true && weakAdapter.get() != null) weakAdapter.get()!!.removeAll()
        }

        /**
         * Starts a fresh task on the same view and adapter, which reads the list again in its
         * onPreExecute; nothing happens if either reference has been released.
         */
        fun retry() {
            if (weakRootView.get() != null && weakAdapter.get() != null) {
                SendApi(weakRootView.get()!!, weakAdapter.get()!!).execute()
            }
        }

        fun showProgressDialog() {
            weakProgressDialog = WeakReference(
                ProgressDialog.show(
                    weakContext.get(),
                    "",
                    weakContext.get()?.getString(R.string.sending),
                    true
                )
            )
        }

        fun hideProgressDialog() {
            if (weakProgressDialog.get() != null) weakProgressDialog.get()?.dismiss()
        }
    }

    /**
     * Sends the pending list as one email. onPreExecute turns a Recharge holding the token, an
     * action name, a timestamp and the items into JSON with Gson, then runs it through encode64 to
     * form the body; doInBackground mails it.
     */
    internal class SendEmail(rootView: View, adapter: AdapterRecarga) :
        AsyncTask<String, Void, Boolean>() {

        private val weakContext: WeakReference<Context>
        private val weakAdapter: WeakReference<AdapterRecarga>
        private val weakRootView: WeakReference<View>
        private val weakProgressBar: WeakReference<ProgressBar>
        private lateinit var weakProgressDialog: WeakReference<ProgressDialog>
        private lateinit var forSend: ArrayList<Recarga>

        internal lateinit var body: String
        internal lateinit var subject: String

        private lateinit var send: Recharge

        init {
            weakContext = WeakReference(rootView.context)
            weakAdapter = WeakReference(adapter)
            weakRootView = WeakReference(rootView)
            weakProgressBar = WeakReference(rootView.findViewById(R.id.progressbar))
        }

        override fun onPreExecute() {
            super.onPreExecute()

            AppPreferences.init(weakRootView.get()!!.context)
            (weakContext.get() as AppCompatActivity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                weakProgressBar.get()?.visibility = View.VISIBLE
            else
                showProgressDialog()
            forSend = weakAdapter.get()!!.getForSend()


            // The timestamp is whole seconds as a string; for example, 1234567 ms becomes "1234".
            send = Recharge(
                AppPreferences.token,
                "recharge",
                (System.currentTimeMillis() / 1000).toString(),
                forSend
            )
            val gson = Gson()
            val json = gson.toJson(send)

            subject = "recharge"
            body = encode64(json)
        }

        override fun doInBackground(vararg params: String): Boolean {

            // Throws BadEmailDataException when onPreExecute did not set both the subject and the
            // body.
            if (!this::subject.isInitialized || !this::body.isInitialized) throw BadEmailDataException()

            // The helper is built from the stored account email and password; sendMail is also
            // given that email and emailSendAddress.
            val mailHelper = EmailHelper(
                AppPreferences.email,
                AppPreferences.password
            )

            var successfulSent = mailHelper.sendMail(
                subject,
                body,
                AppPreferences.email,
                AppPreferences.emailSendAddress,
                null,
                "recharge-copy@mail.example"
            )

            // We only write to the DB if the information was sucessfully sent over the network.
            if (successfulSent) {
                // send.phones is written with the current consecutive, which onPostExecute then
                // advances.
                writeRecharge(send.phones, AppPreferences.consecutive)
            }

            return successfulSent
        }

        override fun onPostExecute(resp: Boolean?) {
            // Unlike SendApi, a failure here keeps every item on the list, since sendMail reports
            // one result for the whole batch.
            if (resp == null || !resp) {
                weakRootView.get()?.let {
                    Snackbar.make(it, R.string.send_error, Snackbar.LENGTH_LONG)
                        .setAction(
                            R.string.try_again,
                            object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    retry()
                                }
                            })
                        .show()
                }
            } else {
                AppPreferences.consecutive++
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                weakProgressBar.get()?.visibility = View.GONE
            else
                hideProgressDialog()

            (weakContext.get() as AppCompatActivity?)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            if (resp == true && weakAdapter.get() != null) weakAdapter.get()!!.removeAll()
        }

        /**
         * Starts a new SendEmail on the same view and adapter, which rebuilds the body from the
         * current list; nothing happens if either reference has been released.
         */
        fun retry() {
            if (weakRootView.get() != null && weakAdapter.get() != null) {
                SendEmail(weakRootView.get()!!, weakAdapter.get()!!).execute()
            }
        }

        fun showProgressDialog() {
            weakProgressDialog = WeakReference(
                ProgressDialog.show(
                    weakContext.get(),
                    "",
                    weakContext.get()?.getString(R.string.sending),
                    true
                )
            )
        }

        fun hideProgressDialog() {
            if (weakProgressDialog.get() != null) weakProgressDialog.get()?.dismiss()
        }

    }

    /**
     * This task does some clean up of the DB upon loading the app.
     */
    private class PrepareHistory : AsyncTask<Void, Void, Void?>() {

        /**
         * Calls cleanUnknown with the removeUnknown preference, off the main thread.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            cleanUnknown(AppPreferences.removeUnknown)
            return null
        }
    }

    companion object {
        /**
         * Request code for the contact picker, matched in onActivityResult.
         */
        const val PICK_CONTACT = 342
        const val SAVE_ADAPTER = "SAVE_ADAPTER"

        const val ARG_WORDS = "ARG_WORDS"

        /**
         * Stores the words under ARG_WORDS; onCreate reads them back, so they survive the fragment
         * being recreated from its arguments.
         */
        @JvmStatic
        fun newInstance(words: ArrayList<String>) =
            FragmentMain().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_WORDS, words)
                }
            }
    }


}
