/*
 * Gathers app-wide helpers for an Android UI: network checks, circular bitmap cropping, button
 * tinting, phone number cleaning and extraction, clipboard access, dialogs, Base64, periodic
 * background work, status counters, keyboard hiding and email checks. Code needing a newer API is
 * chosen at runtime by comparing SDK_INT, so one call works on every supported level. Phone
 * handling is a chain: cleanNumber strips non-digits, isValidPhone checks prefix and length, and
 * cleanPhoneNumber reduces the result to eight digits. The buildEditDialog overloads resolve
 * string resources and pass null for absent arguments before reaching the one that builds the
 * view, and the id string returned by scheduleRestarter is the one cancelWorkByUUID accepts.
 */
package com.eldelin.qvatelrecargas.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.InputFilter
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.Recarga
import com.eldelin.qvatelrecargas.STATUS_FAILED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_RECHARGED
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.adapters.AdapterAutocomplete
import com.eldelin.qvatelrecargas.services.WORK_SERVICE_RESTARTER_TAG
import com.eldelin.qvatelrecargas.services.WorkServiceRestarter

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Color codes for setButtonColor; both resource maps test only blue, red and grey, so orange, and
 * any unknown code, falls to the else branch and gives orange.
 */
const val BUTTON_ORANGE = 1
const val BUTTON_GREY = 2
const val BUTTON_BLUE = 3
const val BUTTON_RED = 4

/**
 * Logcat tag used by log, so all messages from these helpers can be filtered together.
 */
const val TAG = "QvaTel"

fun log(message: String) {
    Log.d(TAG, message)
}

@Suppress("DEPRECATION")
private fun legacyCheckNetWork(
    context: Context
): Boolean {
    // Pre-Marshmallow path; it reports true only when an active network exists and is connected or
    // still connecting.
    val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var isConnected = false // Initial Value
    val activeNetwork: NetworkInfo ?= connectivityManager.activeNetworkInfo
    if (activeNetwork != null)
        if (activeNetwork.isConnectedOrConnecting)
            isConnected = true

    return isConnected
}

@RequiresApi(Build.VERSION_CODES.M)
private fun checkNetWork(
    context: Context
): Boolean {
    val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: Network? = connectivityManager.activeNetwork
    // Only checks that some default network exists; it does not test whether that network can
    // reach the internet.
    return activeNetwork != null
}

/**
 * API 23 is the split because ConnectivityManager.activeNetwork, used by checkNetWork, needs
 * Marshmallow.
 */
fun isNetworkConnected(
    context: Context
): Boolean = if (SDK_INT >= Build.VERSION_CODES.M) {
    checkNetWork(context)
} else {
    legacyCheckNetWork(context)
}

/**
 * Crops the centered square and paints it as a circle on a new bitmap. For a 200x100 source, size
 * is 100, x is 50 and y is 0. After the call the source is recycled in every case, so the caller
 * must not draw it again.
 */
fun circleImage(source: Bitmap): Bitmap {
    val size = Math.min(source.width, source.height)

    val x = (source.width - size) / 2
    val y = (source.height - size) / 2

    // createBitmap may return the source object itself, so the source is recycled here only when a
    // separate square was made; otherwise the recycle below covers it.
    val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
    if (squaredBitmap != source) {
        source.recycle()
    }
    val bitmap = Bitmap.createBitmap(size, size, source.config)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    val shader = BitmapShader(squaredBitmap,
        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    paint.shader = shader
    paint.isAntiAlias = true
    // The radius is half the side and the center sits at (r, r), so the circle touches all four
    // edges and the corners come out transparent.
    val r = size / 2f
    canvas.drawCircle(r, r, r, paint)

    // drawCircle has already copied the pixels through the shader, so the square is no longer
    // needed.
    squaredBitmap.recycle()
    return bitmap
}

/**
 * Set Color to ImageButton
 * @param context Context
 * @param button Button Image Button
 * @param color Int Button Color
 */
fun setButtonColor(
    context: Context,
    button: ImageButton,
    color: Int
) {
    val resID: Int = getButtonBackgroundResource(color)

    // From Lollipop on, resID is a color state list applied as a tint; Marshmallow adds the theme
    // so theme attributes in it resolve. Below Lollipop, resID is a drawable that replaces the
    // background.
    if (SDK_INT >= Build.VERSION_CODES.M) {
        button.backgroundTintList = context.resources?.getColorStateList(resID, context.theme)
    } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        button.backgroundTintList = context.resources?.getColorStateList(resID)
    } else
        button.setBackgroundResource(resID)
}

/**
 * Set Color to Button
 * @param context Context
 * @param button Button
 * @param color Int Button Color
 */
fun setButtonColor(
    context: Context,
    button: Button,
    color: Int
) {
    val resID: Int = getButtonBackgroundResource(color)

    if (SDK_INT >= Build.VERSION_CODES.M) {
        button.backgroundTintList = context.resources?.getColorStateList(resID, context.theme)
    } else if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        button.backgroundTintList = context.resources?.getColorStateList(resID)
    } else
        button.setBackgroundResource(resID)
}

/**
 * Get Button Color
 * @param color Int Button Color
 */
private fun getButtonBackgroundResource(
    color: Int
) = if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    /**
     * This uses the same API split as setButtonColor, so the resource type returned (color or
     * drawable) always matches the call that uses it.
     */
    getButtonBackgroundTint(color)
else
    getButtonBackgroundDrawable(color)

/**
 * Get Color Resource Id (For Lollipop+)
 * @param color Int Button Color
 */
private fun getButtonBackgroundTint(
    color: Int
) = when (color) {
    BUTTON_BLUE -> R.color.button_blue_normal
    BUTTON_RED -> R.color.button_red_normal
    BUTTON_GREY -> R.color.button_grey_normal
    else -> R.color.button_orange_normal
}

/**
 * Get Drawable Resource Id (For KitKat-)
 * @param color Int Button Color
 */
private fun getButtonBackgroundDrawable(
    color: Int
) = when (color) {
    BUTTON_BLUE -> R.drawable.button_blue
    BUTTON_RED -> R.drawable.button_red
    BUTTON_GREY -> R.drawable.button_grey
    else -> R.drawable.button_orange
}

/**
 * Returns the eight-digit local number or "" if invalid. "+53 5123-4567" cleans to "5351234567",
 * which is valid with ten digits, so the first two are dropped to give "51234567".
 */
fun cleanPhoneNumber(number: String): String {
    var phoneNumber = cleanNumber(number)

    val isValid = isValidPhone(phoneNumber)
    // Because isValidPhone gets digits only here, a ten-digit result always starts with "535", and
    // dropping two characters leaves the "5" of the local number.
    if (isValid && phoneNumber.length == 10)
        phoneNumber = phoneNumber.substring(2)
    else if (isValid && phoneNumber.length == 8)
        phoneNumber = phoneNumber
    else
        phoneNumber = ""

    return phoneNumber
}

/**
 * Keeps each character that parses alone as an integer, so signs, spaces, dashes and letters are
 * all dropped; "+53 (5)" becomes "535".
 */
private fun cleanNumber(phone: String): String {
    var phoneNumber = ""
    var phoneNumberTemp: String

    for (i in phone.indices) {
        phoneNumberTemp = try {
            Integer.valueOf(phone[i].toString()).toString()
        } catch (e: NumberFormatException) {
            ""
        }
        phoneNumber += phoneNumberTemp
    }

    return phoneNumber
}

/**
 * The prefix is checked on the raw input, but the length is checked on the digits only. So "+535"
 * followed by seven digits is ten digits and passes, while a number starting with a space fails.
 * Ten digits must start with "535", so "5123456789" fails.
 */
fun isValidPhone(number: String): Boolean {
    return if (number.startsWith("+535") ||
        number.startsWith("535") ||
        number.startsWith("5")
    ) {
        val phoneClean = cleanNumber(number)
        (phoneClean.length == 10 && phoneClean.startsWith("535")) || phoneClean.length == 8
    } else false
}

/**
 * Extracts every eight-digit number starting with 5, in order of appearance; duplicates are kept.
 */
fun getAllNumbers(text: String): ArrayList<String> {
    val phoneList: ArrayList<String> = ArrayList()

    // Shorter text cannot hold eight digits, so the list comes back empty.
    if (text.length < 8)
        return phoneList

    // Removing "+53" turns "+5351234567" into "51234567". The appended letters ensure a number at
    // the very end still has a non-digit after it for the pattern.
    val s = text.replace("+53", "") + "abc"

    // With no leading boundary, a run such as "5351234567 " fails at its first "5" (a digit
    // follows the eighth) and matches at "51234567", so a bare "535" prefix is also stripped.
    val pattern = Pattern.compile("(5\\d{7})\\D+")
    val matcher = pattern.matcher(s)

    while (matcher.find()) {
        val phone = matcher.group(1)
        phoneList.add(phone)
        log(phone.toString())
    }

    return phoneList
}

//<editor-fold desc="Clipboard">

fun getTextFromClipboard(context: Context): String {
    // Reads only the first item of the primary clip.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val item = clipboard.primaryClip!!.getItemAt(0)
    // Get Text from Clipboard
    val text = (item.text?.toString() ?: "").replace("\n", " ").replace("\t", " ")
    // Newlines and tabs become spaces first, so multi-line text returns as a single line; a
    // URI-only or non-text clip gives "".
    if (text.isNotEmpty())
        return text
    if (item.uri != null)
        Log.e("getTextFromClipboard", "Clipboard contains URI")
    else
        Log.e("getTextFromClipboard", "Clipboard contains an invalid data type")

    return ""
}

fun clearClipboard(context: Context) {
    // Clearing means setting an empty plain-text clip; the safe call skips this if no clipboard
    // service is returned.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    val clip = ClipData.newPlainText("", "")
    clipboard?.setPrimaryClip(clip)
}

//</editor-fold>
//<editor-fold desc="Dialogs">

fun showListDialog(
    context: Context,
    title: String,
    array: Array<String>,
    listener: DialogInterface.OnClickListener
) {
    val dialogBuilder = AlertDialog.Builder(context)

    dialogBuilder.setTitle(title)
    // The listener receives the index of the tapped entry in array.
    dialogBuilder.setItems(array, listener)

    val dialog = dialogBuilder.create()
    dialog.show()
}

/**
 * Resolves title and hint through the overload below with no cancel listener and no suggestions.
 */
fun buildEditDialog(
    context: Context,
    title: Int,
    defaultText: String?,
    hint: Int,
    inputType: Int,
    acceptListener: DialogInterface.OnClickListener?
): EditText = buildEditDialog(
    context,
    title,
    defaultText,
    hint,
    inputType,
    acceptListener,
    null
)

/**
 * Turns the title and hint resource ids into strings before reaching the builder overload.
 */
fun buildEditDialog(
    context: Context,
    title: Int,
    defaultText: String?,
    hint: Int,
    inputType: Int,
    acceptListener: DialogInterface.OnClickListener?,
    cancelListener: DialogInterface.OnClickListener?,
    words: ArrayList<String>?
): EditText = buildEditDialog(
    context,
    context.resources.getString(title),
    defaultText,
    context.resources.getString(hint),
    inputType,
    acceptListener,
    cancelListener,
    words
)

fun buildEditDialog(
    context: Context,
    title: Int,
    defaultText: String?,
    hint: Int,
    inputType: Int,
    acceptListener: DialogInterface.OnClickListener?,
    cancelListener: DialogInterface.OnClickListener?
): EditText = buildEditDialog(
    context,
    context.resources.getString(title),
    defaultText,
    context.resources.getString(hint),
    inputType,
    acceptListener,
    cancelListener,
    null
)

/**
 * Shows the dialog at once and returns its text field, so the caller reads the entered text inside
 * acceptListener; the dialog itself is not returned.
 */
fun buildEditDialog(
    context: Context,
    title: String,
    defaultText: String?,
    hint: String?,
    inputType: Int,
    acceptListener: DialogInterface.OnClickListener?,
    cancelListener: DialogInterface.OnClickListener?,
    words: ArrayList<String>?
): EditText {
    val builder = AlertDialog.Builder(context)

    // One margin on all four sides keeps the field off the dialog edges.
    val margin = context.resources.getDimension(R.dimen.margin).toInt()
    val lParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    lParams.setMargins(margin, margin, margin, margin)

    val textInput = AutoCompleteTextView(context)

    /* Hint, Text */
    textInput.hint = hint
    textInput.setText(defaultText)

    /* Set Input Type */
    textInput.inputType = inputType

    /* Set Limit to 50 Characters */
    textInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))

    /* Set Margins */
    textInput.layoutParams = lParams

    // Suggestions are attached only when a word list is given; otherwise the field acts as a plain
    // EditText.
    if (words != null) {
        textInput.setAdapter(AdapterAutocomplete(context, words))
    }
    // lParams are LinearLayout parameters, so the field is wrapped in a LinearLayout so that its
    // margins take effect.
    val ll = LinearLayout(context)
    ll.addView(textInput)
    builder.setView(ll)

    builder.setTitle(title)
    builder.setPositiveButton(R.string.accept, acceptListener)
    builder.setNegativeButton(R.string.cancel, cancelListener)

    builder.show()

    return textInput
}

//</editor-fold>
//<editor-fold desc="Encoder & Decoder">

fun encode64(text: String): String {
    // The plain text is written to the debug log before encoding.
    log(text)

    var dataStr: ByteArray? = null
    try {
        dataStr = text.toByteArray(charset("UTF-8"))
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }

    // Base64.DEFAULT wraps long output and ends with a line break, so the result includes newline
    // characters.
    return Base64.encodeToString(dataStr, Base64.DEFAULT)
}

fun decode64(base64: String): String {
    // Base64.decode throws IllegalArgumentException on malformed input; it is not caught here.
    val encodeArray = Base64.decode(base64, Base64.DEFAULT)

    var text = ""
    try {
        text = String(encodeArray, Charset.forName("UTF-8"))
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }
    log(text)
    return text
}

//</editor-fold>
//<editor-fold desc="WorkManager">

fun scheduleRestarter(): String {
    // Runs WorkServiceRestarter every 20 minutes, only while connected, under one unique name.
    val builder = PeriodicWorkRequest.Builder(
        WorkServiceRestarter::class.java,  // Worker class
        20,  // Repeat interval
        TimeUnit.MINUTES // Repeat interval time unit
    )
    // Only run while a network is connected
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    builder.setConstraints(constraints)

    val workRequest = builder.build()

    // REPLACE cancels any work already queued under this name, so repeated calls leave one
    // schedule, with a new id each time.
    WorkManager.getInstance().enqueueUniquePeriodicWork(
        WORK_SERVICE_RESTARTER_TAG,
        ExistingPeriodicWorkPolicy.REPLACE,
        workRequest)

    // This id string is the form cancelWorkByUUID parses back.
    return workRequest.id.toString()
}

fun cancelWorkByUUID(uuid: String) {
    try {
        // A malformed string makes fromString throw; it is caught and logged, so nothing is
        // cancelled.
        val workId = UUID.fromString(uuid)
        WorkManager.getInstance().cancelWorkById(workId)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}

//</editor-fold>
//<editor-fold desc="Error">

fun showErrorDialog(context: Context, errors: ArrayList<String>) {
    var errorTemp = ""

    // Joins with "\n" between entries only: ["a", "b"] gives "a\nb", and an empty list shows an
    // empty message.
    for (i in errors.indices) {
        errorTemp += errors[i]

        if (i != errors.size - 1) {
            errorTemp += "\n"
        }
    }

    showErrorDialog(context, errorTemp)
}

fun showErrorDialog(context: Context, msg: String) {
    AlertDialog.Builder(context)
        .setTitle(R.string.error)
        .setMessage(msg)
        .setPositiveButton(R.string.accept, null)
        .show()
}

//</editor-fold>
//<editor-fold desc="Count">

fun loadCount(result: ArrayList<out Recarga?>, rootView: View): Boolean {
    var countItemAccepted = 0
    var countItemPending = 0
    var countItemScheduled = 0
    var countItemError = 0

    // Status codes: 3 accepted, 1 error, 0 pending, 2 scheduled
    for (recarga in result) {
        // Null entries and statuses outside the four known codes are not counted in any total.
        when (recarga?.status) {
            STATUS_RECHARGED -> countItemAccepted++
            STATUS_FAILED -> countItemError++
            STATUS_PENDING -> countItemPending++
            STATUS_SCHEDULED -> countItemScheduled++
        }
    }

    // Returns false at the first missing view, and any counters set before it keep their new
    // values, so a false result can mean a partial update.
    val countAccepted = rootView.findViewById<TextView>(R.id.count_accepted) ?: return false
    countAccepted.text = countItemAccepted.toString()

    val countPending = rootView.findViewById<TextView>(R.id.count_pending) ?: return false
    countPending.text = countItemPending.toString()

    val countScheduled = rootView.findViewById<TextView>(R.id.count_scheduled) ?: return false
    countScheduled.text = countItemScheduled.toString()

    val countError = rootView.findViewById<TextView>(R.id.count_error) ?: return false
    countError.text = countItemError.toString()

    return true
}

//</editor-fold>
//<editor-fold desc="User">

fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Find the currently focused view, so we can grab the correct window token from it.
    var view = activity.currentFocus
    // If no view is focused, create a new one. This is done to retrieve the window token
    if (view == null) {
        // A temporary view has no window token, so the window's decor view gives it below.
        view = EditText(activity)
        view.requestFocus()
    }
    // Flags 0 means no special hide conditions; the decor view token covers the temporary field,
    // which is never attached to the window.
    imm.hideSoftInputFromWindow(view.windowToken ?: activity.window.decorView.windowToken, 0)
}

fun isValidEmail(target: CharSequence): Boolean {
    // Empty input returns false before the pattern runs; otherwise the whole text must match
    // EMAIL_ADDRESS, not just part of it.
    return if (TextUtils.isEmpty(target)) {
        false
    } else {
        Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}

//</editor-fold>
