// Stand-in for the ScrollableNumberPicker library view, which no registry here serves: a minus button, the
// value and a plus button. The app only reads and sets `value`.
package com.michaelmuenzer.android.scrollablennumberpicker

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ScrollableNumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val text = TextView(context)

    var value = 1
        set(value) {
            field = value
            text.text = value.toString()
        }

    init {
        gravity = Gravity.CENTER_VERTICAL
        text.textSize = 20f
        text.setPadding(24, 0, 24, 0)
        addView(button("-") { if (value > 0) value-- })
        addView(text)
        addView(button("+") { value++ })
        value = 1
    }

    private fun button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }
}
