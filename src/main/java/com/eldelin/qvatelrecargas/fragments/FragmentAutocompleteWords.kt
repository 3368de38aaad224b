/*
 * Shows the stored autocomplete words in a list and lets the user add, remove or clear them. Each
 * action runs a small AsyncTask: it shows the progress bar, does the storage call on a background
 * thread, then updates the adapter on the main thread. The tasks hold the root view, progress bar
 * and adapter only through weak references, so a task that finishes after they are gone updates
 * nothing. Adding reloads the whole list through LoadInfo, while removing and clearing edit the
 * adapter directly. The lateinit rootView and adapter must be set in onCreateView and
 * onViewCreated before any task starts.
 */
package com.eldelin.qvatelrecargas.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldelin.qvatelrecargas.MainActivity
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.adapters.AdapterAutocompleteWords
import com.eldelin.qvatelrecargas.realm.addWord
import com.eldelin.qvatelrecargas.realm.cleanWords
import com.eldelin.qvatelrecargas.realm.getAutocompleteWords
import com.eldelin.qvatelrecargas.realm.removeWord
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.buildEditDialog
import com.eldelin.qvatelrecargas.utils.hideKeyboard

import java.lang.ref.WeakReference

/**
 * The fragment is itself the click listener for the add-word dialog and for taps on words in the
 * adapter.
 */
class FragmentAutocompleteWords : Fragment(), DialogInterface.OnClickListener,
    AdapterAutocompleteWords.OnAutocompleteAdapterListener {

    /**
     * Assigned in onViewCreated; every task receives this same instance, so the list they update
     * is the one shown.
     */
    private lateinit var adapter: AdapterAutocompleteWords
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    /**
     * Stays null until the add button is first tapped; each tap replaces it with the field of the
     * newly built dialog.
     */
    private var dialogWord: EditText? = null

    // Dialog Add Word
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The text is passed on exactly as typed, with no trimming and no duplicate check here.
        val word = dialogWord?.text?.toString() ?: ""
        AddWords(rootView, adapter).execute(word)
    }

    // Click Word
    override fun onWordClick(word: String) {
        // Building RemoveWordDialog shows it at once from its init block; context!! throws if the
        // fragment is detached.
        RemoveWordDialog(context!!, word)
    }

    companion object {
        @JvmStatic
        fun newInstance() = FragmentAutocompleteWords()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in a field so that tasks started later can find the progress bar and check that the
        // view still exists.
        rootView = inflater.inflate(R.layout.fragment_autocomplete_words, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and is filled by loadInfo below.
        adapter = AdapterAutocompleteWords(ArrayList())
        adapter.setAutocompleteAdapterListener(this)
        requireView().findViewById<RecyclerView>(R.id.words_recycler).adapter = adapter
        requireView().findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            dialogWord = buildEditDialog(
                context!!,
                R.string.autocomplete,
                null,
                R.string.juan,
                InputType.TYPE_CLASS_TEXT,
                this,
                null
            )
        }
        // Runs after the adapter is assigned, because LoadInfo captures the adapter when it is
        // constructed.
        loadInfo()
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity is MainActivity) activity.changeMenu(R.menu.menu_autocomplete)
    }

    /**
     * Each call starts a new LoadInfo, which clears the list and then appends the stored words.
     */
    fun loadInfo() {
        LoadInfo(rootView, adapter).execute()
    }

    /**
     * Only asks for confirmation; nothing is deleted unless the positive button is pressed.
     */
    fun clearWords() {
        ClearWordsDialog(context!!)
    }

    // Clear Words Dialog
    inner class ClearWordsDialog(val context: Context) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) CleanWords(rootView, adapter).execute()
        }

        /**
         * The dialog is shown during construction, so the object only needs to exist as the button
         * listener.
         */
        init {
            AlertDialog.Builder(context).setTitle(R.string.clear_words_title)
                .setMessage(R.string.clear_words)
                .setPositiveButton(R.string.accept, this)
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    // Remove Word Dialog
    inner class RemoveWordDialog(val context: Context, val word: String) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) RemoveWord(rootView, adapter).execute(word)
        }

        init {
            AlertDialog.Builder(context)
                .setTitle(R.string.remove_word_title)
                .setMessage(String.format(context.resources.getString(R.string.remove_word), word))
                .setPositiveButton(R.string.accept, this)
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    // Load info
    private class LoadInfo(
        rootView: View,
        adapter: AdapterAutocompleteWords
    ) : AsyncTask<Void, Void, ArrayList<String>>() {
        /**
         * Weak references let the view and adapter be collected if the fragment goes away while
         * the query runs.
         */
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar =
            WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.VISIBLE
            // Clearing before the load means the result replaces the list instead of being
            // appended to old entries.
            weakAdapter.get()?.removeAll()
        }

        override fun doInBackground(vararg params: Void?) = getAutocompleteWords()

        override fun onPostExecute(result: ArrayList<String>) {
            super.onPostExecute(result)
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.INVISIBLE
            // The result is only added while the root view is still reachable.
            if (weakRootView.get() != null) weakAdapter.get()?.add(result)
        }
    }

    // Clean words
    private class CleanWords(
        rootView: View,
        adapter: AdapterAutocompleteWords
    ) : AsyncTask<Void, Void, Void>() {
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar =
            WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.VISIBLE
            // The !! throws if the root view has already been collected when the task starts.
            AppPreferences.init(weakRootView.get()!!.context)
        }

        override fun doInBackground(vararg params: Void?): Void? {
            cleanWords()
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.INVISIBLE
            // After cleanWords the adapter is emptied so that it matches storage, with no reload.
            weakAdapter.get()?.removeAll()
        }
    }

    // Remove word
    private class RemoveWord(
        rootView: View,
        adapter: AdapterAutocompleteWords
    ) : AsyncTask<String, Void, String>() {
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar =
            WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.VISIBLE
            AppPreferences.init(weakRootView.get()!!.context)
        }

        override fun doInBackground(vararg params: String): String {
            // Only the first parameter is used; any other parameters are ignored.
            val word = params[0]
            removeWord(word)
            // The word is returned so that onPostExecute can remove the same entry from the
            // adapter.
            return word
        }

        override fun onPostExecute(word: String) {
            super.onPostExecute(word)
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.INVISIBLE
            weakAdapter.get()?.remove(word)
        }
    }

    // Add Word
    private class AddWords(
        rootView: View,
        adapter: AdapterAutocompleteWords

    ) : AsyncTask<String, Void, Void>() {
        private val weakRootView = WeakReference(rootView)
        private val weakProgressBar =
            WeakReference(rootView.findViewById<ProgressBar>(R.id.progressbar))
        private val weakAdapter = WeakReference(adapter)

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.VISIBLE
            AppPreferences.init(weakRootView.get()!!.context)
        }

        override fun doInBackground(vararg params: String): Void? {
            addWord(params[0])
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val progressBar = weakProgressBar.get()
            progressBar?.visibility = View.INVISIBLE
            // Adds nothing to the adapter itself; it reloads the full list, so the screen shows
            // whatever getAutocompleteWords returns after the insert.
            if (weakAdapter.get() != null && weakRootView.get() != null) {
                LoadInfo(weakRootView.get()!!, weakAdapter.get()!!).execute()
            }
        }
    }
}
