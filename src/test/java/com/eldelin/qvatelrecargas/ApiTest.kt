package com.eldelin.qvatelrecargas

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import com.eldelin.qvatelrecargas.fragments.FragmentMain
import com.eldelin.qvatelrecargas.realm.ModelRecharge
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.writeRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utilsx.lastBackup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.RechargeApiServer

/** J5 send through the API, J7's API parts, J9's API poll; against the stand-in API server. */
class ApiTest : AppTest() {
    private val server = RechargeApiServer("tok").start()

    @Before
    fun apiAccount() {
        AppPreferences.isEmailConfigured = false
        AppPreferences.token = "tok"
    }

    @After
    fun stopServer() = server.stop()

    private fun MainActivity.list() =
        (supportFragmentManager.findFragmentByTag(FRAGMENT_MAIN_TAG) as FragmentMain).view!!
            .findViewById<RecyclerView>(R.id.recarga_recycler).adapter!!.itemCount

    private fun MainActivity.send() {
        menu(R.id.action_send)
        confirmSend()
        awaitTask()
    }

    @Test
    fun sendUpToFiveNumbersMakesOneCallEach() {
        val main = openMain()
        main.addNumber("51234567")
        main.addNumber("+5352345678")
        main.addNumber("51234567")
        main.send()
        assertEquals(listOf("send", "send", "send"), server.calls)
        val history = getAllRecharge()
        assertEquals(server.recharges.keys, history.map { it.id }.toSet())
        assertEquals(listOf(2, 1), listOf("51234567", "52345678").map { n -> history.count { it.number == n } })
        assertTrue(history.all { it.status == STATUS_PENDING })
        assertEquals(0, main.list())
        assertEquals(1L, AppPreferences.consecutive)
        assertEquals(3, lastBackup.size)
    }

    @Test
    fun sendMoreThanFiveMakesOneBulkCall() {
        val main = openMain()
        for (i in 1..6) main.addNumber("5000000$i")
        main.send()
        assertEquals(listOf("send_bulk"), server.calls)
        assertEquals(6, server.recharges.size)
        assertEquals(server.recharges.keys, getAllRecharge().map { it.id }.toSet())
    }

    @Test
    fun refusedSendOffersRetryAndKeepsTheList() {
        AppPreferences.token = "wrong"
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        assertEquals(main.getString(R.string.send_error), main.snackbar())
        assertEquals(1, main.list())
        assertEquals(0L, AppPreferences.consecutive)
        assertTrue(getAllRecharge().isEmpty())
        AppPreferences.token = "tok"
        findAll(main.window.decorView).first { it.id == com.google.android.material.R.id.snackbar_action }.performClick()
        main.awaitTask()
        assertEquals(0, main.list())
        assertEquals(1, server.recharges.size)
    }

    @Test
    fun restarterPollsPendingStatesInApiMode() {
        val main = openMain()
        main.addNumber("51234567")
        main.send()
        val id = server.recharges.keys.single()
        server.setState(id, "Recargado")
        assertTrue(runRestarter() is ListenableWorker.Result.Success)
        assertEquals(STATUS_RECHARGED, getAllRecharge().single().status)
    }
}
