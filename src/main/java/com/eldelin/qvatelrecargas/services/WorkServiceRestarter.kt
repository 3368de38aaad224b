/*
 * Background work that either keeps the mail listener service running or, when no mail account is
 * configured, asks the server for the status of unfinished recharges and stores the answers.
 * doWork gates each run on a stored timestamp, and work then picks one path from two preferences.
 * The polling path collects ids of recharges that are pending, scheduled or not processed, sends
 * them in one statusBulk call, and passes each returned id, estado and fecha to the storage-level
 * updateStatus.
 */
package com.eldelin.qvatelrecargas.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.STATUS_NOT_PROCESSED
import com.eldelin.qvatelrecargas.STATUS_PENDING
import com.eldelin.qvatelrecargas.STATUS_SCHEDULED
import com.eldelin.qvatelrecargas.gson.ApiBulkStatus
import com.eldelin.qvatelrecargas.gson.ApiResponse
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.realm.updateStatus
import com.eldelin.qvatelrecargas.spring.statusBulk
import com.eldelin.qvatelrecargas.utils.AppPreferences
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Random

const val WORK_SERVICE_RESTARTER_TAG = "WORK_SERVICE_RESTARTER_TAG"

class WorkServiceRestarter(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        AppPreferences.init(applicationContext)

        // Run at most once every three minutes
        return if (System.currentTimeMillis() - AppPreferences.lastWorkServiceRestarterTime >= 180000) {
            // The timestamp is stored before work runs, so a run that throws still counts; with
            // the last run at 0 ms, a call at 120000 returns failure and one at 180000 runs.
            AppPreferences.lastWorkServiceRestarterTime = System.currentTimeMillis()
            work()
            // Indicate whether the work finished successfully with the Result
            Result.success()
        } else {
            Result.failure()
        }
    }

    private fun work() {
        // An account that is configured but has auto-update off matches neither branch, so nothing
        // happens.
        if (AppPreferences.isEmailConfigured && AppPreferences.isAutoUpdate) {
            val serviceIntent = Intent(applicationContext, AlwaysUpEmailReceiver::class.java)
            // False leaves the service's current ResultReceiver in place, since only a true flag
            // replaces it.
            serviceIntent.putExtra(UPDATE_RECEIVER, false)
            // From API 26 a worker in the background may only start a foreground service.
            ContextCompat.startForegroundService(applicationContext, serviceIntent)
        } else if (!AppPreferences.isEmailConfigured) {
            // Run the own process in the api
            updateStatus()
        }
    }

    private fun updateStatus() {
        // Get the ids of the recharges with status 0, 2 or 5
        val allRecharge = getAllRecharge()

        val ids = ArrayList<String>()
        for (recharge in allRecharge) {
            if (recharge.status == STATUS_PENDING || recharge.status == STATUS_SCHEDULED || recharge.status == STATUS_NOT_PROCESSED) {
                ids.add(recharge.id)
            }
        }

        AppPreferences.init(applicationContext)
        // With no unfinished recharge, no network call is made.
        if (ids.isNotEmpty()) {
            val resp = statusBulk(AppPreferences.token, ids)
            // Update status of the recharges
            updateStatus(resp)
        }
    }

    private fun updateStatus(response: ApiResponse?): Boolean {

        if (response == null) {
            // Error de conexión
            return false
        } else {
            // Only a bulk-status response with result 1 is applied; anything else returns false,
            // and the caller ignores the returned value.
            if (response is ApiBulkStatus && response.result == 1) {
                // Actualizar recarga
                updateStatus(response.data)
                return true

            }
        }

        return false
    }

    /**
     * Update the status of the recharges
     * @param data
     */
    private fun updateStatus(data: ArrayList<ApiBulkStatus.StatusData>) {
        for (statusData in data) {
            // Each returned entry is passed on by its id, estado and fecha.
            updateStatus(statusData.id, statusData.estado, statusData.fecha)
        }
    }

    private fun showLegacyNotification() {
        val calendar: Calendar = GregorianCalendar()

        val builder = NotificationCompat.Builder(applicationContext, EMAIL_NOTIFICATION_CHANNEL_ID)
                .setOngoing(false)
                .setContentTitle("WorkService")
                .setContentText("ID: $id")
                .setContentInfo("Tarea: ${calendar.get(Calendar.HOUR_OF_DAY)}:${calendar.get(Calendar.MINUTE)}")
                .setSmallIcon(R.drawable.qvatel_notification)

        val notification = builder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.notification_circle_icon))
                .build()
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A random id below 10000 makes each call post a separate notification instead of
        // replacing one; the id in the text is this worker's id.
        manager.notify(Random().nextInt(10000), notification)
    }

}
