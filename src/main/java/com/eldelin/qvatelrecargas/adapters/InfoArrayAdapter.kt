/*
 * Shows a list of Recarga entries as rows, each with a date, a time and a status icon tinted by
 * status. getView takes realDatetime as milliseconds for Date and formats it with two formatters
 * built once per adapter from the device's first locale, or from the older single locale field
 * before API 24. It picks the status drawable and its tint colour with two separate when-lookups.
 */
package com.eldelin.qvatelrecargas.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * The same recargas list is given to ArrayAdapter and read directly by position in getView.
 */
class InfoArrayAdapter(context: Context, val recargas: ArrayList<Recarga>): ArrayAdapter<Recarga>(context, R.layout.info_adapter, recargas) {

    /**
     * Finds the three child views of one row; getView makes a new holder on every call, so these
     * lookups run on every call.
     */
    open inner class InfoHolder(val mView: View) {
        var date: TextView = mView.findViewById(R.id.date)
        var hour: TextView = mView.findViewById(R.id.hour)
        var status: ImageView = mView.findViewById(R.id.status)
    }

    /**
     * Gives the day with no leading zero, the month abbreviated in the chosen locale and a
     * four-digit year.
     */
    private val df: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        SimpleDateFormat("d MMM yyyy", this.context.resources.configuration.locales[0])
    else
        SimpleDateFormat("d MMM yyyy", this.context.resources.configuration.locale)
    private val tf: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        /**
         * "h" is the 1-12 hour, so 12:30 PM shows as 12:30PM; the marker is lowercased below to
         * give 12:30pm.
         */
        SimpleDateFormat("h:mma", this.context.resources.configuration.locales[0])
    else
        SimpleDateFormat("h:mma", this.context.resources.configuration.locale)

    /**
     * A recycled row is refilled in place, and a new row is inflated only when there is none.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: InfoHolder
        if (convertView == null) {
            // attachToRoot is false so the row gets layout params from parent, while the list
            // itself attaches the returned view.
            val mView = LayoutInflater.from(parent.context).inflate(R.layout.info_adapter, parent, false)
            holder = InfoHolder(mView)
        } else {
            holder = InfoHolder(convertView)
        }

        holder.date.text = df.format(Date(recargas[position].realDatetime))
        holder.hour.text = tf.format(Date(recargas[position].realDatetime)).toLowerCase()
        holder.status.setImageResource(getStatusIcon(recargas[position].status))
        // The tint overrides the drawable's own colours, so the icon and its colour are both
        // decided by status.
        holder.status.setColorFilter(getIconColor(recargas[position].status))
        return holder.mView
    }

    /**
     * FAILED maps to red, SCHEDULED to orange and RECHARGED to green, while PENDING and any other
     * value map to grey.
     */
    private fun getIconColor(status: Int): Int {
        return when (status) {
            STATUS_PENDING -> getColor(R.color.button_grey_normal)
            STATUS_FAILED -> getColor(R.color.button_red_normal)
            STATUS_SCHEDULED -> getColor(R.color.button_orange_normal)
            STATUS_RECHARGED -> getColor(R.color.button_green_normal)
            else -> getColor(R.color.button_grey_normal)
        }
    }

    /**
     * From API 23 the colour is resolved against the context theme, and older versions use the
     * single-argument call.
     */
    private fun getColor(resource: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.context.resources.getColor(resource, this.context.theme)
        else
            this.context.resources.getColor(resource)
    }

    /**
     * FAILED has no branch of its own and falls to the error icon, like any unknown value.
     */
    @DrawableRes
    private fun getStatusIcon(status: Int): Int {
        return when (status) {
            STATUS_PENDING -> R.drawable.ic_action_sent
            STATUS_SCHEDULED -> R.drawable.ic_action_time
            STATUS_RECHARGED -> R.drawable.ic_action_ok
            else -> R.drawable.ic_action_error
        }
    }
}
