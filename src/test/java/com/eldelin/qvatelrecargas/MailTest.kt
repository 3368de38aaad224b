/*
 * Drives the app with an e-mail account against a GreenMail server started in the test, reading
 * the mails the app sends and planting replies for it to fetch. Requests go out as Base64 JSON to
 * AppPreferences.emailSendAddress. Replies count only when they come from
 * AppPreferences.emailReceiverAddress, and they are checked through their effects on the history,
 * dialogs, snackbars and the inbox. Tests seed local rows with fixed ids so replies can name them.
 * PostingResultReceiver delivers background results through the main looper that idleUntil runs.
 * The last test starts the listener service and the restarter by hand.
 */
package com.eldelin.qvatelrecargas

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.View
import android.widget.TextView
import com.eldelin.qvatelrecargas.gson.Recharge
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.services.AlwaysUpEmailReceiver
import com.eldelin.qvatelrecargas.services.EMAIL_NOTIFICATION_CHANNEL_ID
import com.eldelin.qvatelrecargas.services.STOP_SERVICE
import com.eldelin.qvatelrecargas.services.UPDATE_RECEIVER
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.google.gson.Gson
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Base64
import javax.mail.Message
import javax.mail.internet.MimeMultipart

/**
 * The host's part of ResultReceiver.send as Android does it: the result is posted to the receiver's
 * handler. (Robolectric's own shadow calls onReceiveResult on the sending thread.)
 */
@Implements(ResultReceiver::class)
class PostingResultReceiver {
    @RealObject
    lateinit var real: ResultReceiver

    @Implementation
    fun send(resultCode: Int, resultData: Bundle?) {
        // mHandler and onReceiveResult are not public, hence the reflection. Posting holds the
        // result until the test runs the main looper, instead of calling onReceiveResult on the
        // sender's thread.
        ReflectionHelpers.getField<Handler>(real, "mHandler").post {
            ReflectionHelpers.callInstanceMethod<Unit>(real, "onReceiveResult",
                ClassParameter.from(Int::class.java, resultCode), ClassParameter.from(Bundle::class.java, resultData))
        }
    }
}

/** Send by mail, the history's mail parts, receiving replies, the listener service; against GreenMail. */
@Config(shadows = [PostingResultReceiver::class])
class MailTest : AppTest() {
    /**
     * SMTP on port 25 of the loopback address. reply sends its mails through this same setup.
     */
    private val smtp = ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
    private val mail = GreenMail(arrayOf(smtp, ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP))).apply {
        start()
        // The account's address, login and password match what mailAccount stores, so the app's
        // logins succeed unless a test changes the password.
        setUser("user@nauta.cu", "user@nauta.cu", "pw")
    }

    @Before
    fun mailAccount() {
        // True switches sends and history actions to mail. The token still travels inside each
        // request's JSON.
        AppPreferences.isEmailConfigured = true
        AppPreferences.email = "user@nauta.cu"
        AppPreferences.password = "pw"
        AppPreferences.token = "tok"
    }

    @After
    fun stopMail() = mail.stop()

    /** A reply of the far end: Base64 JSON from the configured receiver address. */
    private fun reply(subject: String, json: String, from: String = AppPreferences.emailReceiverAddress) =
        GreenMailUtil.sendTextEmail("user@nauta.cu", from, subject, Base64.getMimeEncoder().encodeToString(json.toByteArray()), smtp)

    /** JSON bodies of the mails the app sent to the send address with [subject]. */
    private fun sent(subject: String) = mail.receivedMessages
        .filter { it.subject == subject && it.getRecipients(Message.RecipientType.TO)[0].toString() == AppPreferences.emailSendAddress }
        .map { String(Base64.getMimeDecoder().decode((it.content as MimeMultipart).getBodyPart(0).content as String)) }
        .distinct()

    /**
     * Writes a local history row with a fixed id, so replies and request bodies can refer to it.
     */
    private fun seed(id: String, number: String, status: Int) =
        writeRecharge(ModelRecharge().apply { this.id = id; this.number = number; setStatus(status) })

    /**
     * Mail delivered to the user. Replies the app handled are deleted, so what remains here is
     * what it ignored.
     */
    private fun inbox() = mail.receivedMessages.filter { it.allRecipients.any { r -> r.toString() == "user@nauta.cu" } }

    /**
     * True only while the latest dialog is showing and one of its text views contains the text.
     */
    private fun showsText(text: String) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.let { d -> findAll(d.window!!.decorView).any { (it as? TextView)?.text?.contains(text) == true } } == true

    @Test
    fun sendByMailReachesTheSendAddressAndHistory() {
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        // The request is a Recharge's JSON with the token and one phone, whose id is also the new
        // history row's id.
        val request = Gson().fromJson(sent("recharge").single(), Recharge::class.java)
        assertEquals("tok", request.token)
        assertEquals("51234567", request.phones.single().number)
        assertEquals(request.phones.single().id.toString(), getAllRecharge().single().id)
        // Two stored messages have this subject but hold one body, which sent collapses with
        // distinct.
        assertEquals(2, mail.receivedMessages.count { it.subject == "recharge" })
        assertEquals(0, main.list())
        assertEquals(1L, AppPreferences.consecutive)
    }

    @Test
    fun failedMailSendOffersRetryAndKeepsTheList() {
        // The server rejects the login, so the send fails: the list is kept and nothing enters the
        // history.
        AppPreferences.password = "wrong"
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        assertEquals(main.getString(R.string.send_error), main.snackbar())
        assertEquals(1, main.list())
        assertTrue(getAllRecharge().isEmpty())
    }

    @Test
    fun repliesAreAppliedDeletedAndTheirErrorsShown() {
        seed("11", "51111111", STATUS_PENDING)
        seed("22", "52222222", STATUS_PENDING)
        seed("33", "53333333", STATUS_SCHEDULED)
        // The recharge reply carries an error, shown in a dialog, and marks phone 11 as Recargado.
        reply("recharge", """{"action":"recharge","date":"100","error":"Saldo insuficiente","phones":[
            {"id":11,"number":"+5351111111","reference":"r","monto":20,"date":1700000000,"status":"Recargado"}]}""")
        reply("getStatus", """{"action":"getStatus","date":100,"id":"22","success":1,"status":"Programada"}""")
        // A successful cancel of 33 turns the scheduled row into STATUS_FAILED.
        reply("cancel", """{"action":"cancel","date":100,"id":"33","success":1,"status":""}""")
        // This reply is from another sender, so it is ignored: 11 keeps the state from the
        // recharge reply, and this is the only mail left in the inbox.
        reply("getStatus", """{"action":"getStatus","date":100,"id":"11","success":1,"status":"Fallida"}""", "other@nauta.cu")
        openMain()
        idleUntil { showsText("Saldo insuficiente") }
        assertEquals(STATUS_RECHARGED, status("51111111"))
        assertEquals(STATUS_SCHEDULED, status("52222222"))
        assertEquals(STATUS_FAILED, status("53333333"))
        assertEquals(listOf("other@nauta.cu"), inbox().map { it.from[0].toString() })
    }

    @Test
    fun newestReportReplacesTheHistory() {
        seed("11", "51111111", STATUS_FAILED)
        val row = """{"id":%s,"number":"+53%s","reference":"","monto":20,"date":1700000000,"status":"Recargado"}"""
        // The report dated 200 is newer than the one dated 100, though it is delivered first. Only
        // its two phones remain, and seeded row 11 is gone.
        reply("getReport", """{"action":"getReport","date":"200","phones":[${row.format(21, "52222222")},${row.format(22, "53333333")}]}""")
        reply("getReport", """{"action":"getReport","date":"100","phones":[${row.format(31, "54444444")}]}""")
        openMain()
        idleUntil { getAllRecharge().size == 2 }
        assertEquals(setOf("52222222", "53333333"), getAllRecharge().map { it.number }.toSet())
    }

    @Test
    fun noMailServerShowsItsSnackbar() {
        val main = openMain()
        // The server is stopped after the start-up mail check, so only the refresh finds no
        // server.
        mail.stop()
        main.menu(R.id.action_history)
        main.click(R.id.fab_refresh)
        main.awaitTask()
        assertEquals(main.getString(R.string.receive_error), main.snackbar())
    }

    @Test
    fun historyActionsSendTheirMails() {
        seed("11", "51111111", STATUS_PENDING)
        seed("22", "52222222", STATUS_SCHEDULED)
        seed("33", "53333333", STATUS_FAILED)
        val main = openMain()
        main.menu(R.id.action_history)
        idleUntil { main.historyRow("53333333") != null }
        // No report reply arrives, so the seeded rows stay for the row actions below.
        main.menu(R.id.action_report)
        main.awaitTask()
        // Each status button sends its own request: getStatus for pending 11, cancel for scheduled
        // 22 and a new recharge for failed 33.
        main.historyRow("51111111")!!.findViewById<View>(R.id.log_status).performClick()
        press()
        main.awaitTask()
        main.historyRow("52222222")!!.findViewById<View>(R.id.log_status).performClick()
        press(DialogInterface.BUTTON_NEGATIVE)
        main.awaitTask()
        main.historyRow("53333333")!!.findViewById<View>(R.id.log_status).performClick()
        confirmSend()
        main.awaitTask()
        assertEquals("getReport", Gson().fromJson(sent("getReport").single(), Recharge::class.java).action)
        assertTrue(sent("getStatus").single().contains("\"id\":\"11\""))
        assertTrue(sent("cancel").single().contains("\"id\":\"22\""))
        assertEquals("53333333", Gson().fromJson(sent("recharge").single(), Recharge::class.java).phones.single().number)
    }

    @Test
    fun listenerServiceAppliesRepliesAndRefreshesTheHistory() {
        seed("11", "51111111", STATUS_PENDING)
        val main = openMain()
        main.menu(R.id.action_history)
        idleUntil { main.historyRow("51111111") != null }
        // Opening the history requested the listener service with UPDATE_RECEIVER true.
        // Robolectric does not run it, so the test builds it from that intent.
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getBooleanExtra(UPDATE_RECEIVER, false))
        val controller = Robolectric.buildService(AlwaysUpEmailReceiver::class.java, start).create().startCommand(0, 1)
        // Once its first full check is done, the service listens on the inbox.
        val firstCheck = AlwaysUpEmailReceiver::class.java.getDeclaredField("receiveEmail").apply { isAccessible = true }
        // receiveEmail is private. It turns false once the first check is done.
        idleUntil { firstCheck.get(controller.get()) == false }
        // Gives the service time past its first check before the reply is sent.
        Thread.sleep(500)
        reply("getStatus", """{"action":"getStatus","date":100,"id":"11","success":1,"status":"Recargado"}""")
        // The service applies the reply, and the open history shows an accepted count of 1.
        idleUntil { main.findViewById<TextView>(R.id.count_accepted).text == "1" }
        assertEquals(STATUS_RECHARGED, status("51111111"))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel(EMAIL_NOTIFICATION_CHANNEL_ID))

        // A start command with STOP_SERVICE makes the service stop itself.
        controller.withIntent(Intent().putExtra(STOP_SERVICE, true)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        // The restarter starts the service again, this time with UPDATE_RECEIVER false.
        runRestarter()
        val restart = shadowOf(app).nextStartedService
        assertEquals(AlwaysUpEmailReceiver::class.java.name, restart.component!!.className)
        assertFalse(restart.getBooleanExtra(UPDATE_RECEIVER, true))
    }
}
