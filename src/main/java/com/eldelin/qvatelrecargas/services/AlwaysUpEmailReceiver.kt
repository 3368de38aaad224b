/*
 * Keeps an IMAP inbox open and waiting for new mail, and turns mail from one expected sender into
 * a notification and a result sent back to a caller. onStartCommand reads the intent extras first:
 * it may swap the ResultReceiver, or set stop, clear listen and end the service, and on the first
 * start it arms a one-time fetch. onHandleIntent then connects, runs that fetch once, registers
 * this object as the inbox's message-count listener, and blocks in an IMAP IDLE loop while listen
 * holds and the network is up. Added messages reported during IDLE reach messagesAdded, which
 * filters by sender, expunges, notifies and sends the list from getEmails to the receiver.
 */
package com.eldelin.qvatelrecargas.services

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import androidx.core.app.NotificationCompat
import com.eldelin.qvatelrecargas.R
import com.eldelin.qvatelrecargas.email.EmailHelper
import com.eldelin.qvatelrecargas.email.getEmails
import com.eldelin.qvatelrecargas.utils.AppPreferences
import com.eldelin.qvatelrecargas.utils.isNetworkConnected
import com.eldelin.qvatelrecargas.utils.log
import com.sun.mail.imap.IMAPFolder
import java.net.SocketException
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import javax.mail.Address
import javax.mail.FolderClosedException
import javax.mail.event.MessageCountEvent
import javax.mail.event.MessageCountListener

const val NOTIFICATION_CHANNEL_ID = "com.eldelin.qvatelrecargas.EMAIL_RECEIVER"
const val EMAIL_NOTIFICATION_CHANNEL_ID = "com.eldelin.qvatelrecargas.EMAIL_NOTIFICATION_CHANNEL_ID"

const val SERVICE_NOTIFICATION_ID = 423
const val EMAIL_NOTIFICATION_ID = 453
const val NEW_EMAIL_RECEIVED = 983

const val EMAIL_ERRORS = "EMAIL_ERRORS"
const val START_LISTEN = "START_LISTEN"
const val STOP_SERVICE = "STOP_SERVICE"
const val UPDATE_RECEIVER = "UPDATE_RECEIVER"
const val SERVICE_RECEIVER = "SERVICE_RECEIVER"
const val RESTART_SERVICE = "RESTART_SERVICE"

/**
 * This class signs for new email messages
 * It should be running all the time
 */
class AlwaysUpEmailReceiver : AlwaysRunIntentService(), MessageCountListener {

    /*
    ** Channel
    */
    // The name of the channel (visible to user)
    private lateinit var channelName: String

    @Volatile private var listen: Boolean = true
    @Volatile private var stop: Boolean = false

    // The son of the bitch that performs the email interrogation
    private lateinit var helper: EmailHelper
    /**
     * Null until addEmailListener stores what listenMail returns; sendIdle blocks on it and
     * messagesAdded expunges it.
     */
    private var inbox: IMAPFolder? = null

    /*
    ** Timer
    */
    private var timer: Timer? = null
    private lateinit var timerTask: TimerTask

    /**
     * initialized is set on the first start only, and that start sets receiveEmail so
     * addEmailListener runs its fetch once and then clears the flag.
     */
    private var initialized: Boolean = false
    private var receiveEmail: Boolean = true

    /**
     * Replaced only when a start intent carries UPDATE_RECEIVER true; while it is null, new mail
     * still shows a notification but no result is sent.
     */
    private var receiver: ResultReceiver? = null


    override fun onHandleIntent(intent: Intent?) {

        // A start intent with STOP_SERVICE true has already set stop in onStartCommand, so no
        // connection is made and the loop flag is kept off.
        if (!stop) {
            addEmailListener()

        } else {
            listen = false
        }
    }


    private fun addEmailListener() {
        AppPreferences.init(this)

        // helper has to be assigned before the listener is registered below, because messagesAdded
        // calls processMessage on this lateinit field.
        helper = EmailHelper(AppPreferences.email, AppPreferences.password)
        inbox = helper.listenMail()

        // Picks up mail that arrived while nothing was listening; the flag is cleared only after
        // the fetch returns.
        if (receiveEmail) {
            receiveEmail()
            receiveEmail = false
        }

        inbox?.newMessageCount
        // From here each new-message event on the open folder calls messagesAdded.
        inbox?.addMessageCountListener(this)

        // Keep the service in endless loop, to keep it alive
        while (listen) {

            // IMAPFolder.idle blocks until the server reports a change or the connection ends, and
            // listeners fire during it, so each pass waits for one event; losing the network
            // clears listen, ends the loop and stops the service.
            if (isNetworkConnected(this)) {
                sendIdle(inbox)
            }else{
                listen = false
                stopSelf()
            }
        }

    }

    private fun receiveEmail() {
        AppPreferences.init(this)

        // Any exception from connecting or reading leaves map null, so a failed fetch shows
        // nothing.
        var map: Map<String, ArrayList<String>>? = null
        try {
            val helper = EmailHelper(AppPreferences.email, AppPreferences.password)
            map = helper.receiveMail(AppPreferences.emailReceiverAddress)
        } catch (e: Exception) {
        }

        // An empty result also skips the notification, so it appears only when matching mail was
        // found.
        if (map != null && !map.isEmpty()) {
            getEmails(map)

            notification()
        }
    }

    /**
     * Creates a notification so the user can know that new emails has arrived
     */
    private fun notification() {
        // Notification channels exist only from API 26; older devices use a builder whose channel
        // id they ignore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification()
        } else {
            showLegacyNotification()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun showNotification() {
        val channelName = resources.getString(R.string.email_channel_name)
        // Created again on every new-mail notice with the same id, which keeps the existing
        // channel and its user settings.
        val channel = NotificationChannel(EMAIL_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)

        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(this, EMAIL_NOTIFICATION_CHANNEL_ID)
                .setOngoing(false)
                .setContentTitle(resources.getString(R.string.new_emails))
                .setContentInfo(resources.getString(R.string.new_emails_body))
                .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setSmallIcon(R.drawable.qvatel_notification)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_circle_icon))

        val notification = builder.build()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id means each new batch replaces the previous email notification instead of
        // stacking another.
        manager.notify(EMAIL_NOTIFICATION_ID, notification)
    }

    private fun showLegacyNotification() {
        val builder = NotificationCompat.Builder(this, EMAIL_NOTIFICATION_CHANNEL_ID)
                .setOngoing(false)
                .setContentTitle(resources.getString(R.string.new_emails))
                .setContentInfo(resources.getString(R.string.new_emails_body))
                .setSmallIcon(R.drawable.qvatel_notification)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_circle_icon))

        val notification = builder.build()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(EMAIL_NOTIFICATION_ID, notification)
    }

    /**
     * CALLBACK METHOD
     */
    override fun messagesAdded(messageCount: MessageCountEvent?) {
        // With listen false a stop was requested, so events arriving late are ignored.
        if (messageCount != null && listen) {
            AppPreferences.init(this)

            /*
             * Looks through the array of new email addresses
             * if it contains the one it is expecting, that object
             * is stored, otherwise it's discarded
             */
            var map = HashMap<String, ArrayList<String>>()
            for (message in messageCount.messages) {
                val addresses = message.from
                // Only messages from the configured sender are processed; processMessage gets the
                // map built so far and its returned map is kept, so entries accumulate across the
                // batch.
                if (addresses.addressContains(AppPreferences.emailReceiverAddress)) {
                    map = helper.processMessage(message, map)
                }
            }

            // Expunges whatever the folder has marked deleted, even when no message in the batch
            // matched.
            inbox?.expunge()

            if (!map.isEmpty()) {
                val bundle = Bundle()
                // The receiver gets the list getEmails returns for this map under EMAIL_ERRORS,
                // with result code NEW_EMAIL_RECEIVED.
                bundle.putStringArrayList(EMAIL_ERRORS, getEmails(map))

                notification()
                receiver?.send(NEW_EMAIL_RECEIVED, bundle)
            }
        }
    }

    override fun messagesRemoved(evt: MessageCountEvent?) {}

    /**
     * Checks whether the email that requested some info is
     * expected by the app or it should be discarded
     */
    private fun Array<Address>.addressContains(contains: String): Boolean {
        // Substring match on each address's string form; with "ab" configured and addresses ["cd",
        // "xaby"], "cd" fails and continues, "xaby" returns true, while an empty array or no hit
        // returns false.
        for (item in this) {
            return if (item.toString().contains(contains)) {
                true
            } else continue
        }

        return false
    }

    override fun onCreate() {
        super.onCreate()

        // From API 26 on, the service goes foreground, as a service started for the foreground must.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        channelName = resources.getString(R.string.service_channel_name)
        val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
                .setContentTitle(resources.getString(R.string.service_notification_title))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        // Must be reached soon after a startForegroundService call, which WorkServiceRestarter
        // uses, or the system stops the app.
        startForeground(SERVICE_NOTIFICATION_ID, notification)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A missing intent, as on a sticky restart, reads as false for both flags.
        val update = intent?.getBooleanExtra(UPDATE_RECEIVER, false) ?: false

        if (update) {
            receiver = intent?.getParcelableExtra(SERVICE_RECEIVER)
        }

        // stop is reset from every start intent, so only an intent carrying the extra requests a
        // stop.
        stop = intent?.getBooleanExtra(STOP_SERVICE, false) ?: false
        if (stop) {
            listen = false
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // Both branches return START_STICKY; the only difference is that the first start arms the
        // one-time fetch.
        if (initialized) {
            return Service.START_STICKY
        } else {
            receiveEmail = true
            initialized = true
            return Service.START_STICKY
        }
    }

    private fun sendIdle(inbox: IMAPFolder?) {
        if (inbox != null) {
            try {
                // Only a socket error or a closed folder ends listening here; other exceptions
                // from idle propagate to the caller.
                inbox.idle()

            } catch (e: SocketException) {
                e.printStackTrace()

                listen = false
                stopSelf()
            } catch (e: FolderClosedException) {
                e.printStackTrace()

                listen = false
                stopSelf()
            }
        }
    }

    private fun startTimer() {
        //set a new Timer
        timer = Timer()

        //initialize the TimerTask's job
        timerTask = object : TimerTask() {

            override fun run() {

                log("Timer running $listen")
            }
        }

        //schedule the timer, after the first 1000ms the TimerTask will run every 2000ms
        timer?.schedule(timerTask, 1000, 2000)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

}
