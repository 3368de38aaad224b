package com.eldelin.qvatelrecargas.firstconfig

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.utils.AppPreferences

/**
 * Setup step after the token: an API or an e-mail account. E-mail goes on to the account's
 * address and password, the API straight to the default price.
 */
class FragmentAcountType : Fragment(), View.OnClickListener {

    private lateinit var email: RadioButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_config_account_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        email = view.findViewById(R.id.account_email)
        // Coming back to this step shows the type chosen before.
        if (AppPreferences.connectionType == "1") email.isChecked = true
        // Both buttons go to onClick, which tells them apart by view id.
        view.findViewById<Button>(R.id.button_next).setOnClickListener(this)
        view.findViewById<Button>(R.id.button_prev).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_next -> next()
            // Returns to the previous step on the back stack. This throws if the fragment is no
            // longer attached to an activity.
            R.id.button_prev -> activity!!.supportFragmentManager.popBackStack()
        }
    }

    private fun next() {
        // Connection type "1" is e-mail and "0" the API, as in the settings screen.
        AppPreferences.isEmailConfigured = email.isChecked
        // Both preferences are written together, so isEmailConfigured and connectionType always
        // agree after this step.
        AppPreferences.connectionType = if (email.isChecked) "1" else "0"
        val step = if (email.isChecked) FragmentEmail.newInstance() else FragmentDefaultPrice.newInstance()
        // Added to the back stack, so Back on the next step returns here, and onViewCreated then
        // ticks the saved choice again.
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.container, step)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            FragmentAcountType().apply {
                arguments = Bundle()
            }
    }
}
