/*
 * Shows a mutable list of words in a RecyclerView, one text row per word, and reports row clicks
 * to an optional listener. The list passed in is changed in place by add, removeAll and remove.
 * Each change sends the matching insert or remove notification rather than a full refresh.
 */
package com.eldelin.qvatelrecargas.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.eldelin.qvatelrecargas.R

class AdapterAutocompleteWords(private var words: ArrayList<String>) : RecyclerView.Adapter<AdapterAutocompleteWords.WordItem>() {
    /**
     * Stays null until set, and clicks are ignored while it is null.
     */
    private var listener: OnAutocompleteAdapterListener? = null

    interface OnAutocompleteAdapterListener {
        fun onWordClick(word: String)
    }

    fun setAutocompleteAdapterListener(listener: OnAutocompleteAdapterListener) {
        this.listener = listener
    }

    inner class WordItem(mView: View) : RecyclerView.ViewHolder(mView) {
        var word: TextView

        init {
            word = mView.findViewById(android.R.id.text1)
        }
    }

    override fun getItemCount(): Int {
        return words.size
    }

    override fun onBindViewHolder(holder: WordItem, position: Int) {
        holder.word.text = words[position]

        holder.itemView.setOnClickListener {
            // Reads the shown text instead of words[position], so a shifted position at click time
            // does not change the reported word.
            listener?.onWordClick(holder.word.text.toString())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordItem {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.simple_list_item, parent, false)
        return WordItem(view)
    }

    fun add(word: String) {
        words.add(word)
        // After the append the new index is size-1, so three words notify an insert at index 3.
        notifyItemInserted(words.size - 1)
    }

    fun add(words: ArrayList<String>) {
        // Each word is appended and notified one at a time.
        for (word in words)
            add(word)
    }

    fun removeAll() {
        // The size is captured before clear() sets it to 0, so the whole old range is reported
        // removed.
        val size = words.size
        words.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun remove(word: String) {
        val size = words.size
        for (x in 0 until size)
            // Only the first equal word is removed, and the break stops the loop right after that
            // removal.
            if (words[x] == word) {
                words.removeAt(x)
                notifyItemRemoved(x)
                break
            }
    }
}
