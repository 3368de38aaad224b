/*
 * A process-wide singleton stores the app's settings and runtime flags in one private
 * SharedPreferences file and exposes each one as a typed property. `init` must run first with a
 * Context. It opens the file and copies most key names from string resources into the lateinit
 * fields. Before that, any property access throws UninitializedPropertyAccessException. Every
 * getter reads its key with a fallback default, and every setter goes through the private `edit`
 * helper, which applies one change per call. Some keys are string literals written inline rather
 * than resource values.
 */
package com.eldelin.qvatelrecargas.utils

import android.content.Context
import android.content.SharedPreferences
import com.eldelin.qvatelrecargas.R

object AppPreferences {
    private const val MODE = Context.MODE_PRIVATE
    private const val NAME = "QvaTel"

    /**
     * Assigned only by init, so property getters and setters cannot work until init has run.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Key names for the resource-backed properties, resolved once in init, so each key is read
     * from the Context's resources and not hard-coded here.
     */
    private lateinit var prefEmail: String
    private lateinit var prefEmailPasswd: String
    private lateinit var prefToken: String
    private lateinit var prefConnectionType: String
    private lateinit var prefIsEmail: String
    private lateinit var prefAutoUpdate: String
    private lateinit var prefDefaultPrice: String
    private lateinit var prefShowErrors: String
    private lateinit var prefPin: String
    private lateinit var prefRemoveUnknown: String

    fun init(context: Context) {

        // Calling init again replaces the preferences handle and key names, which is harmless as
        // long as it is called with the same resources.
        preferences = context.getSharedPreferences(NAME, MODE)

        prefEmail = context.resources.getString(R.string.preference_email)
        prefEmailPasswd = context.resources.getString(R.string.preference_email_psswd)
        prefToken = context.resources.getString(R.string.preference_token)
        prefDefaultPrice = context.resources.getString(R.string.preference_default_price)
        prefIsEmail = context.resources.getString(R.string.preference_is_email)
        prefConnectionType = context.resources.getString(R.string.preference_connection_type)
        prefAutoUpdate = context.resources.getString(R.string.preference_auto_update)
        prefShowErrors = context.resources.getString(R.string.preference_show_errors)
        prefPin = context.resources.getString(R.string.preference_pin)
        prefRemoveUnknown = context.resources.getString(R.string.preference_remove_unknown)

    }

    /**
     * Inside this body, `edit()` with no arguments resolves to SharedPreferences' own member, so
     * there is no recursion. `apply` updates memory at once and writes to disk in the background,
     * reporting no failure, so a value read right after a set sees the new value.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()

    }

    /**
     * Off until set, unlike the other resource-keyed flags below, which default to true.
     */
    var removeUnknown: Boolean
        get() = preferences.getBoolean(prefRemoveUnknown, false)
        set(value) = preferences.edit {
            it.putBoolean(prefRemoveUnknown, value)
        }

    /**
     * Defaults to true, so a fresh install reports email as configured before anything is saved.
     */
    var isEmailConfigured: Boolean
        get() = preferences.getBoolean(prefIsEmail, true)
        set(value) = preferences.edit {
            it.putBoolean(prefIsEmail, value)
        }

    var showErrors: Boolean
        get() = preferences.getBoolean(prefShowErrors, true)
        set(value) = preferences.edit {
            it.putBoolean(prefShowErrors, value)
        }

    var isAutoUpdate: Boolean
        get() = preferences.getBoolean(prefAutoUpdate, true)
        set(value) = preferences.edit {
            it.putBoolean(prefAutoUpdate, value)
        }

    /**
     * Literal key, so renaming the key string makes every existing install read the default true
     * again.
     */
    var firstRun: Boolean
        get() = preferences.getBoolean("firstRun_v1", true)
        set(value) = preferences.edit {
            it.putBoolean("firstRun_v1", value)
        }

    /**
     * Defaults to false when never written.
     */
    var runningService: Boolean
        get() = preferences.getBoolean("runningService", false)
        set(value) = preferences.edit {
            it.putBoolean("runningService", value)
        }

    //Datos de Configuración de Qvatel
    var token: String
        get() = preferences.getString(prefToken, "")?:""
        set(value) = preferences.edit {
            // An empty string stands for no token, both when the key is missing and when getString
            // yields null.
            it.putString(prefToken, value)
        }

    /**
     * Both email address properties fall back to a fixed default address until a value is saved.
     */
    var emailReceiverAddress: String
        get() = preferences.getString("emailReceiverAddress","noreply@mail.example")?:"noreply@mail.example"
        set(value) = preferences.edit {
            it.putString("emailReceiverAddress", value)
        }
    var emailSendAddress: String
        get() = preferences.getString("emailSendAddress","YOUR_CLOUDMAILIN_ADDRESS@cloudmailin.net")?:"YOUR_CLOUDMAILIN_ADDRESS@cloudmailin.net"
        set(value) = preferences.edit {
            it.putString("emailSendAddress", value)
        }

    /**
     * Stored as text with default "0", so any numeric use requires callers to parse it.
     */
    var connectionType: String
        get() = preferences.getString(prefConnectionType, "0")?:"0"
        set(value) = preferences.edit {
            it.putString(prefConnectionType, value)
        }

    var email: String
        get() = preferences.getString(prefEmail, "")?:""
        set(value) = preferences.edit {
            it.putString(prefEmail, value)
        }

    var password: String
        get() = preferences.getString(prefEmailPasswd, "")?:""
        set(value) = preferences.edit {
            it.putString(prefEmailPasswd, value)
        }

    /**
     * Also a string, with default "20", not a number.
     */
    var defaultPrice: String
        get() = preferences.getString(prefDefaultPrice, "20")?:"20"
        set(value) = preferences.edit {
            it.putString(prefDefaultPrice, value)
        }

    var pin: String
        get() = preferences.getString(prefPin, "")?:""
        set(value) = preferences.edit {
            it.putString(prefPin, value)
        }

    /**
     * One string under a literal key, and each set replaces the whole value.
     */
    var errors: String
        get() = preferences.getString("errors", "")?:""
        set(value) = preferences.edit {
            it.putString("errors", value)
        }

    /**
     * The key "sendNumber" differs from the property name, and the value starts at 0 when unset.
     */
    @Deprecated("Agrupar por hora")
    var consecutive: Long
        get() = preferences.getLong("sendNumber", 0)
        set(value) = preferences.edit {
            it.putLong("sendNumber", value)
        }

    /**
     * An empty string means no id has been stored yet.
     */
    var workServiceRestarterUUID: String
        get() = preferences.getString("WorkServiceRestarterUUID", "") ?: ""
        set(value) = preferences.edit {
            it.putString("WorkServiceRestarterUUID", value)
        }

    /**
     * Starts at 0 when never set, and it is stored as a Long with no unit enforced here.
     */
    var lastWorkServiceRestarterTime: Long
        get() = preferences.getLong("lastWorkServiceRestarterTime", 0)
        set(value) = preferences.edit {
            it.putLong("lastWorkServiceRestarterTime", value)
        }

}
