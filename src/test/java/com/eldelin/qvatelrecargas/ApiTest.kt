/*
 * Drives MainActivity in API mode against a RechargeApiServer. Each check compares what the server
 * recorded (calls and recharges) with the local history from getAllRecharge, the main list's row
 * count, AppPreferences.consecutive and lastBackup. Tests start from openMain, add numbers through
 * the number field, and act through AppTest's helpers, waiting with awaitTask for the
 * touch-blocking task to end. Failures are caused on the server side with outage, unreachable or a
 * token it does not accept, and retry then presses the failure snackbar's action. The last test
 * calls the spring functions directly, with no activity.
 */
package com.eldelin.qvatelrecargas

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.work.ListenableWorker
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utilsx.lastBackup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.eldelin.qvatelrecargas.gson.ApiRechargeResponseError
import com.eldelin.qvatelrecargas.gson.ApiResponseError
import com.eldelin.qvatelrecargas.spring.cancelRecharge
import com.eldelin.qvatelrecargas.spring.getReport
import com.eldelin.qvatelrecargas.spring.recharge
import com.eldelin.qvatelrecargas.spring.statusBulk
import stubs.RechargeApiServer

/** Send through the API, the history's API parts, the restarter's API poll; against the stand-in API server. */
class ApiTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so each test gets a new server with no recharges
     * and no calls. It is built with "tok", the token apiAccount stores. Tests that store "wrong"
     * get a refused send or a null report.
     */
    private val server = RechargeApiServer("tok").start()

    @Before
    fun apiAccount() {
        // False puts the app in API mode, so sends and history actions go to the server, not to
        // mail.
        AppPreferences.isEmailConfigured = false
        AppPreferences.token = "tok"
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun sendUpToFiveNumbersMakesOneCallEach() {
        val main = openMain()
        main.addNumber("51234567")
        // The +53 prefix is dropped before storing: the history counts this number as 52345678.
        main.addNumber("+5352345678")
        main.addNumber("51234567")
        main.send()
        // Three numbers is within five, so each one gets its own send call, and the repeated
        // number is sent again.
        assertEquals(listOf("send", "send", "send"), server.calls)
        val history = getAllRecharge()
        assertEquals(server.recharges.keys, history.map { it.id }.toSet())
        assertEquals(listOf(2, 1), listOf("51234567", "52345678").map { n -> history.count { it.number == n } })
        assertTrue(history.all { it.status == STATUS_PENDING })
        // Success empties the list, and consecutive counts the send operation once, not once per
        // number.
        assertEquals(0, main.list())
        assertEquals(1L, AppPreferences.consecutive)
        // The backup is taken before the call, so it holds all three numbers of the batch.
        assertEquals(3, lastBackup.size)
    }

    @Test
    fun sendMoreThanFiveMakesOneBulkCall() {
        val main = openMain()
        for (i in 1..6) main.addNumber("5000000$i")
        // The outage makes this send fail: all six numbers stay in the list and consecutive is not
        // advanced.
        server.outage = "Servicio en mantenimiento"
        main.send()
        assertEquals(main.getString(R.string.send_error), main.snackbar())
        assertEquals(6, main.list())
        assertEquals(0L, AppPreferences.consecutive)
        server.outage = null
        main.retry()
        // The failed attempt is also in calls, which is why there are two send_bulk entries. The
        // retry sends all six in one bulk call.
        assertEquals(listOf("send_bulk", "send_bulk"), server.calls)
        assertEquals(6, server.recharges.size)
        assertEquals(server.recharges.keys, getAllRecharge().map { it.id }.toSet())
    }

    @Test
    fun refusedSendOffersRetryAndKeepsTheList() {
        // The server refuses this token, so nothing is written to the history.
        AppPreferences.token = "wrong"
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        assertEquals(main.getString(R.string.send_error), main.snackbar())
        assertEquals(1, main.list())
        assertEquals(0L, AppPreferences.consecutive)
        assertTrue(getAllRecharge().isEmpty())
        AppPreferences.token = "tok"
        main.retry()
        assertEquals(0, main.list())
        assertEquals(1, server.recharges.size)

        // Only 52345678 fails. 53333333 goes through and leaves the list, so one row remains.
        server.unreachable += "52345678"
        main.addNumber("53333333")
        main.addNumber("52345678")
        main.send()
        assertEquals(main.getString(R.string.send_error), main.snackbar())
        assertEquals(1, main.list())
        server.unreachable.clear()
        main.retry()
        // The server's order shows the retry sent only the number left in the list, after the two
        // earlier ones.
        assertEquals(listOf("51234567", "53333333", "52345678"), server.recharges.values.map { it.number })
    }

    /** Presses the retry action of the failure snackbar and waits for the new send. */
    private fun MainActivity.retry() {
        // first throws if no action button is shown, which fails the test when no failure snackbar
        // appeared.
        findAll(window.decorView).first { it.id == com.google.android.material.R.id.snackbar_action && it.isShown }.performClick()
        awaitTask()
    }

    @Test
    fun restarterPollsPendingStatesInApiMode() {
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        val id = server.recharges.keys.single()
        // The restarter's poll reads this state and maps "Recargado" to STATUS_RECHARGED.
        server.setState(id, "Recargado")
        assertTrue(runRestarter() is ListenableWorker.Result.Success)
        assertEquals(STATUS_RECHARGED, getAllRecharge().single().status)
    }

    private fun MainActivity.sendAll(vararg numbers: String): List<String> {
        numbers.forEach { addNumber(it) }
        send()
        // Maps each number to the id the server gave it, in argument order, so tests can
        // destructure the result. single requires each number to have been sent only once.
        return numbers.map { n -> server.recharges.values.single { it.number == n }.id }
    }

    /** Opens the history showing [number] and refreshes it from the server. */
    private fun MainActivity.refreshHistory(number: String) {
        menu(R.id.action_history)
        idleUntil { historyRow(number) != null }
        click(R.id.fab_refresh)
        awaitTask()
    }

    @Test
    fun historyRefreshAndReportFollowTheServer() {
        val main = openMain()
        val (first, second) = main.sendAll("51234567", "52345678")
        server.setState(first, "Recargado")
        // "Recargado" becomes STATUS_RECHARGED and "Programada" becomes STATUS_SCHEDULED after the
        // refresh.
        server.setState(second, "Programada")
        main.refreshHistory("52345678")
        assertEquals(STATUS_RECHARGED, status("51234567"))
        assertEquals(STATUS_SCHEDULED, status("52345678"))
        // This row exists only locally. The report below replaces the history with the server's
        // two ids, so the row leaves both the database and the screen.
        writeRecharge(ModelRecharge().apply { number = "59999999"; setStatus(STATUS_FAILED) })
        main.menu(R.id.action_report)
        main.awaitTask()
        assertEquals(setOf(first, second), getAllRecharge().map { it.id }.toSet())
        assertTrue(main.historyRow("59999999") == null && main.historyRow("51234567") != null)
    }

    @Test
    fun reportKeepsTheHistoryOnAnErrorAndEmptiesItWhenTheServerHasNone() {
        writeRecharge(ModelRecharge().apply { number = "59999999"; setStatus(STATUS_FAILED) })
        val main = openMain()
        main.menu(R.id.action_history)
        idleUntil { main.historyRow("59999999") != null }
        // While the server is down the report fails and the local row survives.
        server.outage = "Servicio en mantenimiento"
        main.menu(R.id.action_report)
        main.awaitTask()
        assertEquals(listOf("59999999"), getAllRecharge().map { it.number })
        server.outage = null
        // This test's server holds no recharges, so a successful report empties the history.
        main.menu(R.id.action_report)
        main.awaitTask()
        assertTrue(getAllRecharge().isEmpty())
        idleUntil { main.historyRow("59999999") == null }
    }

    @Test
    fun historyRowUpdateCancelAndResend() {
        writeRecharge(ModelRecharge().apply { number = "41234567"; setStatus(STATUS_FAILED) })
        val main = openMain()
        val (pending, scheduled, failed) = main.sendAll("51111111", "52222222", "53333333")
        server.setState(scheduled, "Programada")
        server.setState(failed, "Fallida")
        main.refreshHistory("53333333")

        server.setState(pending, "Recargado")
        main.historyRow("51111111")!!.findViewById<View>(R.id.log_status).performClick()
        // The dialog of a pending row hides its cancel button. Its positive button asks the server
        // for the state.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        press()
        main.awaitTask()
        assertEquals(STATUS_RECHARGED, status("51111111"))

        main.historyRow("52222222")!!.findViewById<View>(R.id.log_status).performClick()
        // Cancelling a scheduled row deletes it on the server and locally.
        press(DialogInterface.BUTTON_NEGATIVE)
        main.awaitTask()
        assertFalse(server.recharges.containsKey(scheduled))
        assertTrue(getAllRecharge().none { it.number == "52222222" })

        main.historyRow("53333333")!!.findViewById<View>(R.id.log_status).performClick()
        // Resending a failed row adds a server recharge and a new pending row beside the old
        // failed one. The statuses are sorted so the check does not depend on row order.
        confirmSend()
        main.awaitTask()
        assertEquals(2, server.recharges.values.count { it.number == "53333333" })
        assertEquals(listOf(STATUS_PENDING, STATUS_FAILED), getAllRecharge().filter { it.number == "53333333" }.map { it.status }.sorted())

        val sends = AppPreferences.consecutive
        // This row was written only locally. The server rejects the number, its message reaches
        // the snackbar, and consecutive and the history stay unchanged.
        main.historyRow("41234567")!!.findViewById<View>(R.id.log_status).performClick()
        confirmSend()
        main.awaitTask()
        assertEquals("Número no válido: 41234567", main.snackbar())
        assertEquals(sends, AppPreferences.consecutive)
        assertEquals(1, getAllRecharge().count { it.number == "41234567" })
    }

    @Test
    fun errorBodiesParseAsErrors() {
        // The server rejects "1234". The refusal parses as ApiRechargeResponseError with result 0,
        // estado "Fallida" and the number in its error text.
        val refused = recharge("tok", "7", "1234", 10f, "") as ApiRechargeResponseError
        assertEquals(0, refused.result)
        assertEquals("Fallida", refused.estado)
        assertTrue(refused.error.contains("1234"))
        // An unknown id for cancel and a status query with no ids both parse as ApiResponseError.
        assertTrue(cancelRecharge("tok", "404") is ApiResponseError)
        assertTrue(statusBulk("tok", ArrayList()) is ApiResponseError)
        assertEquals(listOf("send", "cancel"), server.calls)
        // A refused report returns null, not an error object.
        assertEquals(null, getReport("wrong"))
    }
}
