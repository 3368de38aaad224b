/*
 * Token step of the first-run setup. It prefills the field from the saved token, and next saves a
 * non-empty token and moves on to the account-type step with a back stack entry. Prev pops the
 * back stack and returns to the previous step.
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

class FragmentConfigToken : Fragment(), View.OnClickListener {

    /**
     * Set in onViewCreated; next reads it, so clicks must not arrive before the view is created.
     */
    private lateinit var token: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_config_token, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        token = view.findViewById(R.id.token)
        val next: Button = view.findViewById(R.id.button_next)
        val prev: Button = view.findViewById(R.id.button_prev)
        // Prefills the field only when a token was saved earlier, such as when the user comes back
        // to this step.
        if (AppPreferences.token.isNotEmpty()) {
            token.setText(AppPreferences.token)
        }

        next.setOnClickListener(this)
        prev.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The v?.id call means a null view falls into the else branch and does nothing.
        when (v?.id) {
            R.id.button_next -> next()
            R.id.button_prev -> prev()
            else -> {
                //nothing
            }
        }
    }

    private fun next() {
        // Only a zero-length field is rejected; a token made only of spaces passes and is saved.
        if (token.text.isEmpty()) {
            Toast.makeText(
                context,
                R.string.empty_token, Toast.LENGTH_LONG
            ).show()
        } else {
            // The token is saved before navigating, so the later steps and a return to this screen
            // see the new value.
            AppPreferences.token = token.text.toString()
            activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, FragmentAcountType.newInstance())
                .addToBackStack(null)
                .commit()
        }
    }

    private fun prev() {
        // Undoes the transaction that added this step, which shows the start fragment again.
        activity!!.supportFragmentManager.popBackStack()
    }

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments.
         *
         * @return A new instance of fragment FragmentConfigToken.
         */
        @JvmStatic
        fun newInstance() =
            FragmentConfigToken().apply {
                arguments = Bundle()
            }
    }
}
