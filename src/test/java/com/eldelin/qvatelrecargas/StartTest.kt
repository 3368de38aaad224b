/*
 * Robolectric tests for the launch path through SplashActivity. They cover a normal start into
 * MainActivity, leaving the splash early, and the first-run setup for both account types with
 * their validation toasts. They also cover the PIN dialog. Each test sets AppPreferences before
 * launching, drives the setup pages with the shared next button, and checks which fragment is
 * shown and which values end up stored.
 */
package com.eldelin.qvatelrecargas

import android.content.DialogInterface
import android.content.Intent
import android.widget.RadioButton
import android.widget.Spinner
import com.eldelin.qvatelrecargas.firstconfig.FragmentAcountType
import com.eldelin.qvatelrecargas.firstconfig.FragmentConfigStart
import com.eldelin.qvatelrecargas.firstconfig.FragmentConfigToken
import com.eldelin.qvatelrecargas.firstconfig.FragmentDefaultPrice
import com.eldelin.qvatelrecargas.firstconfig.FragmentEmail
import com.eldelin.qvatelrecargas.fragments.FragmentMain
import com.eldelin.qvatelrecargas.realm.addWord
import com.eldelin.qvatelrecargas.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start, first-run setup, PIN check. */
class StartTest : AppTest() {

    @Test
    fun startOpensMainScreenWithStoredWords() {
        // Added as tienda then casa. The extra must carry them sorted.
        addWord("tienda")
        addWord("casa")
        AppPreferences.firstRun = false
        val main = followToMain(launch().get())
        assertEquals(arrayListOf("casa", "tienda"), main.intent.getStringArrayListExtra(AUTOCOMPLETE_WORDS))
        assertTrue(main.shown(FragmentMain::class.java) != null)
        // MainActivity started directly without the words extra must still show FragmentMain.
        val other = Intent(app, MainActivity::class.java).putExtra("other", 1)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, other).setup().get().shown(FragmentMain::class.java) != null)
    }

    @Test
    fun leavingTheSplashBeforeItEndsOpensNothing() {
        AppPreferences.firstRun = false
        val splash = launch()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // Waits at least 3 s of wall-clock time, so any start the splash had queued would have
        // come due.
        val end = System.currentTimeMillis() + 3000
        idleUntil { System.currentTimeMillis() > end }
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun setupForApiAccountRefusesEmptyTokenAndStoresChoices() {
        val splash = launch().get() as SplashActivity
        idleUntil { splash.shown(FragmentConfigStart::class.java) != null }
        splash.click(R.id.button_next)
        // This second press comes with the token still empty, so it shows the empty_token toast
        // and stays on the token page.
        splash.click(R.id.button_next)
        assertEquals(app.getString(R.string.empty_token), ShadowToast.getTextOfLatestToast())
        assertTrue(splash.shown(FragmentConfigToken::class.java) != null)
        splash.type(R.id.token, "secret-token")
        splash.click(R.id.button_next)
        assertTrue(splash.shown(FragmentAcountType::class.java) != null)
        // The account type is left at its default, which stores connectionType "0" and no e-mail.
        splash.click(R.id.button_next)
        // Spinner item 2 stores the default price "25". The e-mail test leaves the spinner alone
        // and gets "10".
        splash.findViewById<Spinner>(R.id.default_price).setSelection(2)
        splash.click(R.id.button_next)
        followToMain(splash)
        assertEquals("secret-token", AppPreferences.token)
        assertEquals("0", AppPreferences.connectionType)
        assertFalse(AppPreferences.isEmailConfigured)
        assertEquals("25", AppPreferences.defaultPrice)
        assertFalse(AppPreferences.firstRun)
    }

    @Test
    fun setupForEmailAccountRefusesBadAddressAndStoresIt() {
        val splash = launch().get() as SplashActivity
        idleUntil { splash.shown(FragmentConfigStart::class.java) != null }
        splash.click(R.id.button_next)
        splash.type(R.id.token, "t")
        splash.click(R.id.button_next)
        splash.findViewById<RadioButton>(R.id.account_email).isChecked = true
        splash.click(R.id.button_next)
        // An address without "@" is refused with the bad_email toast.
        splash.type(R.id.email, "no-address")
        splash.click(R.id.button_next)
        assertEquals(app.getString(R.string.bad_email), ShadowToast.getTextOfLatestToast())
        splash.type(R.id.email, "user@nauta.cu")
        splash.click(R.id.button_next)
        // A good address with an empty password is refused separately, and the page stays on
        // FragmentEmail.
        assertEquals(app.getString(R.string.empty_email_passwd), ShadowToast.getTextOfLatestToast())
        assertTrue(splash.shown(FragmentEmail::class.java) != null)
        splash.type(R.id.password, "pw")
        splash.click(R.id.button_next)
        assertTrue(splash.shown(FragmentDefaultPrice::class.java) != null)
        splash.click(R.id.button_next)
        followToMain(splash)
        assertEquals("1", AppPreferences.connectionType)
        assertTrue(AppPreferences.isEmailConfigured)
        assertEquals("user@nauta.cu", AppPreferences.email)
        assertEquals("pw", AppPreferences.password)
        assertEquals("10", AppPreferences.defaultPrice)
    }

    @Test
    fun pinCheckOpensMainOnlyWithTheRightPin() {
        AppPreferences.firstRun = false
        AppPreferences.pin = "1234"
        // The same stored PIN is tried once right and once wrong.
        for (pin in listOf("1234", "9999")) {
            // Resets the dialog record so the latest dialog is this launch's PIN prompt.
            ShadowDialog.reset()
            val splash = launch().get()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            latestDialog().edit().setText(pin)
            press()
            // The right PIN leads on to MainActivity. A wrong one finishes the splash.
            if (pin == "1234") followToMain(splash) else idleUntil { splash.isFinishing }
        }
    }
}
