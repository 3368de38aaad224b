/*
 * Runs each start intent on one background HandlerThread, queued and handed one at a time to the
 * subclass's onHandleIntent. onCreate builds the looper and handler that onStart and onDestroy
 * rely on, so those fail if called before it. Nothing here calls stopSelf, so the service stays up
 * until destroyed.
 */
package com.eldelin.qvatelrecargas.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message

abstract class AlwaysRunIntentService : Service() {

    @Volatile
    private var mServiceLooper: Looper? = null
    @Volatile
    private var mServiceHandler: ServiceHandler? = null

    private var mRedelivery: Boolean = false

    private var startId: Int? = null

    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // obj holds the intent queued by onStart; intents run in arrival order on the single
            // worker thread.
            onHandleIntent(msg.obj as Intent?)
        }
    }

    protected abstract fun onHandleIntent(intent: Intent?)

    fun setIntentRedelivery(enabled: Boolean) {
        mRedelivery = enabled
    }

    override fun onCreate() {
        // TODO: It would be nice to have an option to hold a partial wakelock
        // during processing, and to have a static startService(Context, Intent)
        // method that would launch the service & hand off a wakelock.

        super.onCreate()
        val thread = HandlerThread("AlwaysRunIntentService")
        thread.start()

        mServiceLooper = thread.looper
        mServiceHandler = ServiceHandler(mServiceLooper as Looper)
    }

    override fun onStart(intent: Intent?, startId: Int) {
        val msg = mServiceHandler!!.obtainMessage()
        msg.arg1 = startId
        msg.obj = intent
        mServiceHandler!!.sendMessage(msg)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onStart(intent, startId)
        this.startId = startId
        // With redelivery on, the system resends the intent after a process kill; otherwise it
        // does not restart the service.
        return if (mRedelivery) Service.START_REDELIVER_INTENT else Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // Quitting the looper ends the worker thread and drops any intents still queued.
        mServiceLooper!!.quit()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
