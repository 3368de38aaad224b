/*
 * Last step of the first-run setup. The default price chosen in the spinner is saved as a string,
 * and the host SplashActivity is asked to continue. Prev pops the back stack to the earlier step.
 */
package com.eldelin.qvatelrecargas.firstconfig

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.SplashActivity
import com.eldelin.qvatelrecargas.utils.AppPreferences

class FragmentDefaultPrice : Fragment(), View.OnClickListener {

    private lateinit var defaultPrice: Spinner

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_config_default_price,
            container,
            false
        )
    }

    /**
     * Both buttons share this fragment as their listener, and onClick sends each one to its action
     * by view id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        defaultPrice = view.findViewById(R.id.default_price)
        val prev = view.findViewById<Button>(R.id.button_prev)
        prev.setOnClickListener(this)
        val next = view.findViewById<Button>(R.id.button_next)
        next.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_prev -> prev()
            R.id.button_next -> finish()
            else -> {
                //nothing
            }
        }
    }

    private fun prev() {
        activity!!.supportFragmentManager.popBackStack()
    }

    private fun finish() {
        // Saves the selected item's text, so the stored value is whatever the spinner entry
        // prints.
        AppPreferences.defaultPrice = defaultPrice.selectedItem.toString()
        (activity as SplashActivity).nextActivity()
    }

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments.
         * @return A new instance of fragment FragmentDefaultPrice.
         */
        @JvmStatic
        fun newInstance() =
            FragmentDefaultPrice().apply {
                // An empty Bundle is set, so the fragment has non-null arguments even though none
                // are passed.
                arguments = Bundle()
            }
    }
}
