/*
 * Shows a list of recharge rows (number, count, price, label, history lookup) in a RecyclerView
 * and lets each row be edited through dialogs. Every row control keeps the row's number, not its
 * position, and the inner dialog classes look the row up again with find when they are confirmed,
 * so removals made while a dialog is open do not hit the wrong row. Rows without info start a
 * GetInfo background task, which reports back through infoLoaded on this adapter. getForSend turns
 * the rows into one entry per unit of count for sending.
 */
package com.eldelin.qvatelrecargas.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponse
import com.eldelin.qvatelrecargas.realm.getRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.BUTTON_BLUE
import com.eldelin.qvatelrecargas.utils.BUTTON_GREY
import com.eldelin.qvatelrecargas.utils.BUTTON_ORANGE
import com.eldelin.qvatelrecargas.utils.BUTTON_RED
import com.eldelin.qvatelrecargas.utils.buildEditDialog
import com.eldelin.qvatelrecargas.utils.setButtonColor
import com.eldelin.qvatelrecargas.utils.showListDialog
import com.michaelmuenzer.android.scrollablennumberpicker.ScrollableNumberPicker

/**
 * words is used only as an argument to buildEditDialog in DialogComment. The adapter is also the
 * OnInfoLoaded listener for the GetInfo task of every row.
 */
class AdapterRecarga (val words: ArrayList<String>?): RecyclerView.Adapter<AdapterRecarga.RechargeHolder>(),
    OnInfoLoaded {
    /**
     * add and setRecargas merge entries with equal numbers, so rows added through them are unique
     * by number, and every lookup takes the first match.
     */
    val recargas: ArrayList<Recarga> = ArrayList()
    /**
     * Holds the general comment last applied with setComment; removeAll resets it to empty.
     */
    private var comment = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RechargeHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.adapter_recarga, parent, false)
        return RechargeHolder(itemView)
    }

    override fun getItemCount(): Int {
        return recargas.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RechargeHolder, position: Int) {
        val context = holder.itemView.context
        AppPreferences.init(context)
        val num = recargas[position].number

        holder.number.text = recargas[position].number
        holder.buttonPrice.text = recargas[position].price.toString()

        setButtonColor(context, holder.buttonCount, getButtonCantColor(recargas[position].count))
        holder.buttonCount.text = recargas[position].count.toString()

        holder.buttonCount.setOnClickListener{
            // The DialogCount constructor builds and shows the dialog itself; nothing else is done
            // with the instance here.
            DialogCount(context, position, num)
        }

        var hasInfo = true
        // A row with null info starts a lookup on each bind until info is set. When infoLoaded
        // stores a result, it rebinds the row, which then takes the orange info colour.
        if (recargas[position].info == null) {
            hasInfo = false
            holder.getInfo(recargas[position].number, this)
        }
        setButtonColor(context, holder.buttonInfo, getButtonInfoColor(hasInfo))
        holder.buttonInfo.setOnClickListener {
            // The index is found again at click time because the row may have moved since it was
            // bound.
            val i = find(num)
            buildInfoDialogList(context, recargas[i].info)
        }

        setButtonColor(context, holder.buttonComment, getButtonCommentColor(recargas[position].label, recargas[position].generalLabel))
        holder.buttonComment.setOnClickListener {
            DialogComment(context, num)
        }

        setButtonColor(context, holder.buttonPrice, getButtonPriceColor(recargas[position].price))
        holder.buttonPrice.text = String.format("%.0f", recargas[position].price)
        holder.buttonPrice.setOnClickListener {
            DialogPrice(context, num)
        }

        setButtonColor(context, holder.buttonClose, BUTTON_RED)
        holder.buttonClose.setOnClickListener {
            remove(num)
        }
    }

    /**
     * Only rows with an empty label or a general label are overwritten. Example: rows labelled ""
     * (own), "A" (general) and "B" (own) become "X", "X", "B" after setComment("X"), and the first
     * two are now marked general.
     */
    fun setComment(comment: String){
        for (recarga: Recarga in recargas)
            if (recarga.label.isEmpty() || recarga.generalLabel) {
                recarga.label = comment
                recarga.generalLabel = true
            }
        this.comment = comment
        notifyDataSetChanged()
    }

    fun getComment():String{
        return comment
    }

    /**
     * Entries go through add, so duplicates in the input merge. Two entries for the same number
     * with count 1 each become one row with count 2.
     */
    fun setRecargas(recargas: ArrayList<Recarga>){
        this.recargas.clear()
        for (recarga: Recarga in recargas){
            add(recarga)
        }
        notifyDataSetChanged()
    }

    /**
     * Makes one Recarga per number at the given price; repeated numbers merge through add.
     */
    fun add(numbers: ArrayList<String>, price: Float){
        for(number in numbers){
            add(Recarga(number, price))
        }
    }

    /**
     * A matching number adds its count to the existing row and refreshes only that row. A new
     * number is appended with a full refresh.
     */
    fun add(recarga: Recarga){
        var repeated = false
        for (i in 0 until recargas.size) {
            if (recargas[i].number == recarga.number) {
                repeated = true
                recargas[i].count += recarga.count
                notifyItemChanged(i)
                break
            }
        }
        if (!repeated) {
            recargas.add(recarga)
            notifyDataSetChanged()
        }
    }

    fun removeAll(){
        comment = ""
        // The size is read before clearing because notifyItemRangeRemoved needs the old item
        // range.
        val size = recargas.size
        recargas.removeAll{true}
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Removes the row whose number equals each non-null response's destino; null entries are
     * skipped.
     */
    fun remove(resp: ArrayList<ApiRechargeResponse?>) {
        for (response: ApiRechargeResponse? in resp) {
            if (response != null)
                remove(response.destino)
        }
    }


    fun remove(num: String) {
        var count = recargas.size
        for (i in 0 until count) {
            if (recargas[i].number == num) {
                // The break after removeAt is needed because the loop bound was captured before
                // the list shrank.
                recargas.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    // One copy of each recharge per unit of its count
    fun getForSend(): ArrayList<Recarga> {
        // An empty list returns the backing list itself rather than a new one. Otherwise rows A
        // (count 2) and B (count 1) give A, A, B, built with the Recarga copy constructor, and a
        // count of zero or less adds nothing.
        return when (recargas.size) {
            0 -> recargas

            else -> {
                val cpyRecarga: ArrayList<Recarga> = ArrayList()
                var i = 0
                while (i < recargas.size) {
                    val r: Recarga = recargas[i]
                    // The i++ inside the index is the only place the outer loop advances.
                    val count: Int = recargas[i++].count
                    var j = 0
                    while (j < count) {
                        cpyRecarga.add(Recarga(r))
                        j++
                    }
                }
                cpyRecarga
            }
        }
    }

    private fun getButtonCommentColor(label: String, globalLabel: Boolean): Int {
        return when {
            // Grey when there is no label, blue for a label taken from the general comment, orange
            // for a label set on this row alone.
            label.isEmpty() || globalLabel -> {
                if (label.isEmpty() || !globalLabel)
                    BUTTON_GREY
                else
                    BUTTON_BLUE
            }
            else -> BUTTON_ORANGE
        }
    }

    private fun getButtonPriceColor(price: Float): Int {
        // Blue marks the default price from preferences, orange any other price.
        return if(price == AppPreferences.defaultPrice.toFloat())
            BUTTON_BLUE
        else
            BUTTON_ORANGE
    }

    private fun notifyItemChanged(num: String) {
        val count = recargas.size
        for (i in 0 until count){
            if (recargas[i].number == num) {
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Returns the first index whose number matches, or -1 when there is none.
     */
    private fun find(num: String): Int {
        val count = recargas.size
        for (i in 0 until count){
            if (recargas[i].number == num) {
                return i
            }
        }
        return -1
    }

    /**
     * Building numberPicker in the property initializer shows the dialog, with this object as the
     * accept listener. onClick overwrites position with a fresh lookup, and does nothing if the
     * row has since been removed.
     */
    inner class DialogCount (val context: Context, private var position: Int, private val number: String):
        DialogInterface.OnClickListener {
        private val numberPicker: ScrollableNumberPicker = buildCountDialog(context, recargas[find(number)].count)

        private fun buildCountDialog(context: Context, count: Int): ScrollableNumberPicker {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val dialog = LayoutInflater.from(context).inflate(R.layout.dialog_number_picker, null)
            val nPicker = dialog.findViewById<ScrollableNumberPicker>(R.id.number_picker)
            nPicker.value = count

            builder.setTitle(R.string.recharge_count)
                .setView(dialog)
                .setPositiveButton(R.string.accept, this)
                .setNegativeButton(R.string.cancel, null)
                .show()

            return nPicker
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            position = find(number)
            if (position != -1) {
                recargas[position].count = numberPicker.value
                notifyItemChanged(position)
            }
        }
    }

    /**
     * The list dialog is shown from init. which indexes the R.array.array_monto strings, and the
     * chosen string is parsed to a Float as the row's price.
     */
    inner class DialogPrice (val context: Context, private val number: String): DialogInterface.OnClickListener{
        private val prices = context.resources.getStringArray(R.array.array_monto)
        init {
            val title = context.resources.getString(R.string.price)
            showListDialog(context, title, prices, this)
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            val i = find(number)
            if (i != -1) {
                recargas[i].price= prices[which].toFloat()
                notifyItemChanged(i)
            }
        }
    }

    /**
     * Saving marks the label as the row's own (generalLabel false), so later setComment calls
     * leave it alone. A non-empty own label shows orange, an empty one grey.
     */
    inner class DialogComment (val context: Context, private val number: String): DialogInterface.OnClickListener{
        private val editText = buildEditDialog(context, R.string.label, recargas[find(number)].label, R.string.label, 1, this, null, words)

        override fun onClick(dialog: DialogInterface?, which: Int) {
            val i = find(number)
            if (i != -1) {
                recargas[i].label = editText.text.toString()
                recargas[i].generalLabel = false
                notifyItemChanged(i)
            }
        }
    }

    private fun getButtonCantColor(cant: Int): Int {
        return when {
            // Counts below 1 get grey, exactly 1 gets blue, anything higher gets orange.
            cant < 1 -> BUTTON_GREY
            cant == 1 -> BUTTON_BLUE
            else -> BUTTON_ORANGE
        }
    }

    private fun getButtonInfoColor(hasInfo: Boolean): Int {
        return if(hasInfo)
            BUTTON_ORANGE
        else
            BUTTON_GREY
    }

    /**
     * Stores the latest GetInfo task so that cancelGetInfo can cancel it when the holder is
     * recycled.
     */
    open inner class RechargeHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var number: TextView = mView.findViewById(R.id.number)
        var buttonClose: ImageButton = mView.findViewById(R.id.remove_button)
        var buttonComment: Button = mView.findViewById(R.id.comment)
        var buttonInfo: Button = mView.findViewById(R.id.info)
        var buttonCount: Button = mView.findViewById(R.id.cant)
        var buttonPrice: Button = mView.findViewById(R.id.price)

        private var infoAsync: GetInfo? = null

        fun getInfo(num: String, listener: OnInfoLoaded)
        {
            infoAsync = GetInfo(listener)
            infoAsync!!.execute(num)
        }

        fun cancelGetInfo() {
            if (infoAsync != null) {
                infoAsync!!.cancel(true)
                infoAsync = null
            }
        }
    }

    /**
     * Cancelling makes the task's isCancelled check skip the listener call.
     */
    override fun onViewRecycled(holder: RechargeHolder) {
        super.onViewRecycled(holder)
        holder.cancelGetInfo()
    }

    /**
     * Matches by number rather than holder position, so a result lands on the right row even after
     * moves. It is dropped if the row is gone.
     */
    override fun infoLoaded(num: String, info: ArrayList<Recarga>) {
        for(i in 0 until recargas.size){
            if(recargas[i].number == num) {
                recargas[i].info = info
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Returns false, and shows nothing, when info is null or empty or a view is missing from
     * dialog_list. Statuses other than the four constants are not counted in any total.
     */
    private fun buildInfoDialogList(context: Context, info: ArrayList<Recarga>?): Boolean {
        if (info == null || info.isEmpty()) return false

        val layout: View = LayoutInflater.from(context).inflate(R.layout.dialog_list, null)

        var countPending = 0
        var countScheduled = 0
        var countError = 0
        var countAccepted = 0
        for (item: Recarga in info) {
            when (item.status) {
                STATUS_PENDING -> countPending++
                STATUS_FAILED -> countError++
                STATUS_SCHEDULED -> countScheduled++
                STATUS_RECHARGED -> countAccepted++
            }
        }
        (layout.findViewById<TextView>(R.id.count_accepted) ?: return false).text = countAccepted.toString()
        (layout.findViewById<TextView>(R.id.count_pending) ?: return false).text = countPending.toString()
        (layout.findViewById<TextView>(R.id.count_scheduled) ?: return false).text = countScheduled.toString()
        (layout.findViewById<TextView>(R.id.count_error) ?: return false).text = countError.toString()

        var dialogList: ListView = layout.findViewById(R.id.dialogListView) ?: return false

        dialogList.adapter = InfoArrayAdapter(context, info)

        AlertDialog.Builder(context)
            .setTitle(R.string.info)
            .setView(layout)
            .setPositiveButton(R.string.accept, null)
            .show()
        return true
    }

        /**
         * Runs getRecharge for one number in the background with the showErrors preference and
         * hands the sorted result to the listener.
         */
        class GetInfo(val listener: OnInfoLoaded?):
            AsyncTask<String, Void, ArrayList<Recarga>>() {
            private lateinit var num: String

            override fun doInBackground(vararg params: String?): ArrayList<Recarga>? {
                // num is set only when the first parameter is non-empty; otherwise the result is
                // null and no listener call follows.
                return if (params.isNotEmpty() && params[0]!!.isNotEmpty()) {
                    num = params[0]!!
                    getRecharge(num, AppPreferences.showErrors)
                } else
                    null
            }

            override fun onPostExecute(result: ArrayList<Recarga>?) {
                super.onPostExecute(result)

                if (!isCancelled)
                    // Null or empty results are not reported, so the row's info stays null and the
                    // next bind queries again.
                    if (result?.isNotEmpty() == true)
                        listener?.infoLoaded(num, sort(result))
            }

            // Newest first
            private fun sort(result: ArrayList<Recarga>): java.util.ArrayList<Recarga> {
                // Returns -1 when the first item's realDatetime is larger, so larger values come
                // first. The list is sorted in place and the same instance is returned.
                result.sortWith { first, second ->
                    if (first.realDatetime > second.realDatetime) -1
                    else if (first.realDatetime == second.realDatetime) 0
                    else 1
                }
                return result
            }
        }
}
