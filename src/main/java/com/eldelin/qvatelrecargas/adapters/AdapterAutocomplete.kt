/*
 * Supplies autocomplete suggestions by keeping a working copy of the source words and showing only
 * that copy, while the source list stays unchanged. Every method that reads items (getView,
 * getItem, getCount) reads the copy, not the list passed to the superclass. WordsFilter matches
 * source words against the typed text as a case-insensitive prefix, then publishResults replaces
 * the copy and notifies the view.
 */
package com.eldelin.qvatelrecargas.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.eldelin.qvatelrecargas.R

class AdapterAutocomplete(context: Context, val words: ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.info_adapter, words) {
    /**
     * Starts as a full copy of words and holds whatever the latest filter pass published.
     */
    private val wordsFilter = ArrayList(words)

    inner class WordItem(mView: View) : RecyclerView.ViewHolder(mView) {
        var word: TextView

        init {
            word = mView.findViewById(android.R.id.text1)
        }
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: WordItem?
        if (convertView == null) {
            // The context must be an Activity; any other Context fails this cast.
            val inflater = (context as Activity).layoutInflater
            val view = inflater.inflate(R.layout.simple_list_item, parent, false)
            item = WordItem(view)
        } else {
            // A fresh holder wraps the recycled view on each call, because no holder is stored on
            // the view.
            item = WordItem(convertView)
        }

        item.word.text = wordsFilter[position]

        return item.itemView
    }

    override fun getItem(position: Int): String? {
        return wordsFilter[position]
    }

    override fun getFilter(): Filter {
        return WordsFilter()
    }

    override fun getCount(): Int {
        return wordsFilter.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class WordsFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or empty constraint gives results with count 0, so publishResults empties the
            // copy unless the constraint is null.
            if (constraint.isNullOrEmpty())
                return FilterResults()

            val list = ArrayList<String>()
            for (s in words) {
                // Example: with words "Casa", "carro" and "Mesa", the constraint "ca" keeps "Casa"
                // and "carro".
                if (s.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                    list.add(s)
                }
            }
            val filterResults = FilterResults()
            filterResults.values = list
            filterResults.count = list.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // The copy is cleared first, so a pass with no matches leaves no suggestions.
            wordsFilter.clear()

            if ((results?.count ?: 0) > 0) {
                val values = results!!.values as ArrayList<*>
                for (value in values) {
                    if (value is String)
                        wordsFilter.add(value)
                }
            } else if (constraint == null) {
                wordsFilter.addAll(words)
            }

            notifyDataSetChanged()
        }
    }
}
