/*
 * Collects the email address and password in a setup step and prefills both fields from
 * AppPreferences when values are already stored. On Next, the input is checked, saved to
 * AppPreferences and the flow moves on to FragmentDefaultPrice. On Previous, the flow returns to
 * the earlier step through the back stack.
 */
package com.eldelin.qvatelrecargas.firstconfig

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.isValidEmail

class FragmentEmail : Fragment(), View.OnClickListener {

    private lateinit var email: EditText
    private lateinit var passwd: EditText

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_next -> {
                next()
            }
            R.id.button_prev -> prev()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_config_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        email = view.findViewById(R.id.email)
        passwd = view.findViewById(R.id.password)
        val next = view.findViewById<Button>(R.id.button_next)
        val prev = view.findViewById<Button>(R.id.button_prev)

        // Only non-empty stored values are copied in, so the layout's empty fields are left as
        // they are on a first visit.
        if (AppPreferences.email.isNotEmpty()) {
            email.setText(AppPreferences.email)
        }

        if (AppPreferences.password.isNotEmpty()) {
            passwd.setText(AppPreferences.password)
        }

        next.setOnClickListener(this)
        prev.setOnClickListener(this)
    }

    private fun next() {
        // The checks run in this order and stop at the first failure, showing one toast; nothing
        // is saved until all three checks pass.
        if (email.text.isEmpty()) {
            Toast.makeText(context, R.string.empty_email, Toast.LENGTH_LONG).show()
        } else if (!isValidEmail(email.text)) {
            Toast.makeText(context, R.string.bad_email, Toast.LENGTH_LONG).show()
        } else if (passwd.text.isEmpty()) {
            Toast.makeText(context, R.string.empty_email_passwd, Toast.LENGTH_LONG).show()
        } else {
            AppPreferences.email = email.text.toString()
            AppPreferences.password = passwd.text.toString()
            val fm = activity!!.supportFragmentManager
            // addToBackStack(null) keeps this step on the stack, so the next step can pop back to
            // it.
            fm.beginTransaction().replace(R.id.container, FragmentDefaultPrice.newInstance()).addToBackStack(null)
                    .commit()
        }
    }

    private fun prev() {
        // Pops the transaction that added this step and shows the previous one again.
        activity!!.supportFragmentManager.popBackStack()
    }

    companion object {
        @JvmStatic
        fun newInstance(): FragmentEmail {
            val args = Bundle()
            val fragment = FragmentEmail()
            fragment.arguments = args
            return fragment
        }
    }
}
