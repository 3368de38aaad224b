/*
 * Loads the autocomplete words on a background thread and hands them to a weakly held listener on
 * the UI thread. setListener returns the task, so it can be chained before execute.
 */
package com.eldelin.qvatelrecargas.firstconfig

import android.os.AsyncTask
import com.eldelin.qvatelrecargas.realm.getAutocompleteWords
import java.lang.ref.WeakReference

class AutocompleteWordsAsync : AsyncTask<Void, Void, ArrayList<String>>() {
    var listener: WeakReference<OnGetAutocompleteWords>? = null

    fun setListener(listener: OnGetAutocompleteWords): AutocompleteWordsAsync {
        this.listener = WeakReference(listener)
        return this
    }


    override fun doInBackground(vararg params: Void?): ArrayList<String> {
        return getAutocompleteWords()
    }

    override fun onPostExecute(result: ArrayList<String>?) {
        super.onPostExecute(result)
        // Nothing is delivered if no listener was set or if the listener has already been
        // collected.
        if (result != null && listener != null){
            listener!!.get()?.onGetAutocompleteWords(result)
        }
    }
}
