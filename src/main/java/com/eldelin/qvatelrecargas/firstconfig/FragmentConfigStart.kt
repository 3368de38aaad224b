/*
 * Welcome step of the first-run setup. Its next button replaces the container with the token step
 * and adds the change to the back stack, so that back returns here.
 */
package com.eldelin.qvatelrecargas.firstconfig

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.eldelin.qvatelrecargas.R

class FragmentConfigStart : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_config_start, container, false)
    }

    /**
     * Only button_next registers this listener, so the clicked view is not checked; this throws if
     * the fragment is not attached to an activity.
     */
    override fun onClick(v: View?) {
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.container, FragmentConfigToken.newInstance())
            .addToBackStack(null)
            .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listener is attached once the view exists, since the button is found in the inflated
        // layout.
        view.findViewById<Button>(R.id.button_next).setOnClickListener(this)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments.
         *
         * @return A new instance of fragment FragmentConfigStart.
         */
        @JvmStatic
        fun newInstance() =
            FragmentConfigStart().apply {
                // Sets an empty Bundle, so arguments is never null even though no values are
                // passed.
                arguments = Bundle()
            }
    }
}
