package com.eldelin.qvatelrecargas.firstconfig

/**
 * Callback that receives the loaded autocomplete words; FragmentSplash implements it.
 */
interface OnGetAutocompleteWords {
    fun onGetAutocompleteWords(words: ArrayList<String>)
}
