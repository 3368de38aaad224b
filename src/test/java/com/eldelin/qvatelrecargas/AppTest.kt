package com.eldelin.qvatelrecargas

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import androidx.recyclerview.widget.RecyclerView
import com.eldelin.qvatelrecargas.fragments.FragmentMain
import com.eldelin.qvatelrecargas.realm.getAllRecharge
import com.eldelin.qvatelrecargas.utils.AppPreferences
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** Base of the app's tests: the app as Android starts it, and the host's part of each job. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun initPreferences() = AppPreferences.init(app)

    /** WorkManager's statics outlive Robolectric's per-test Application. */
    @After
    fun resetWorkManager() {
        val impl = Class.forName("androidx.work.impl.WorkManagerImpl")
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            // Clearing both statics makes the next test's WorkManager build itself on that test's
            // Application.
            impl.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and its delayed posts) until [done], while background tasks finish. */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean) {
        // Wall-clock deadline, because background threads run in real time while the looper's
        // clock moves only in idleFor steps.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper 100 ms, running any posts that fall due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // Gives background threads time to post their results before the next pass.
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The launcher activity from the manifest, started as Android does. */
    fun launch(): ActivityController<out Activity> {
        // The launcher intent from the manifest, so a change of launcher activity is followed.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Waits for [activity] to start MainActivity, then starts it from that intent; with an e-mail account, also
     * waits for the main screen's start-up mail check (its progress bar) to end: its end clears the flag that
     * [awaitTask] waits on, and must not end a later task's wait.
     */
    fun followToMain(activity: Activity): MainActivity {
        var next: Intent? = null
        // nextStartedActivity is read until it is non-null, which happens once the activity has
        // started MainActivity.
        idleUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        if (AppPreferences.isEmailConfigured) idleUntil { main.findViewById<View>(R.id.progressbar).visibility != View.VISIBLE }
        return main
    }

    fun <T : Fragment> AppCompatActivity.shown(cls: Class<T>): T? =
        supportFragmentManager.findFragmentById(R.id.container)?.takeIf { cls.isInstance(it) && it.isResumed }?.let { cls.cast(it) }

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        latestDialog().getButton(which).performClick()
        // The click posts the listener, and idle runs it before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text field of a dialog built by buildEditDialog. */
    fun AlertDialog.edit(): EditText {
        return findAll(window!!.decorView).filterIsInstance<EditText>().first()
    }

    /** Past the splash (no setup, no PIN) to the main screen. */
    fun openMain(): MainActivity {
        // Skips first-run setup. With no PIN configured, the splash goes straight on.
        AppPreferences.firstRun = false
        return followToMain(launch().get())
    }

    fun MainActivity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        // Runs what the menu handler posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.addNumber(number: String) {
        type(R.id.number, number)
        click(R.id.button_accept)
    }

    /** Rows in the main screen's list. */
    fun MainActivity.list() =
        (supportFragmentManager.findFragmentByTag(FRAGMENT_MAIN_TAG) as FragmentMain).view!!
            .findViewById<RecyclerView>(R.id.recarga_recycler).adapter!!.itemCount

    /** Send from the menu, confirmed, to its end. */
    fun MainActivity.send() {
        menu(R.id.action_send)
        confirmSend()
        awaitTask()
    }

    fun status(number: String) = getAllRecharge().single { it.number == number }.status

    /** Ticks the confirm box of the send dialog and presses Send. */
    fun confirmSend() {
        shadowOf(Looper.getMainLooper()).idle()
        // Send is refused until this box is ticked.
        latestDialog().findViewById<CheckBox>(R.id.send_check)!!.isChecked = true
        press()
    }

    /** Waits for the app's task that blocks touches while it talks to a server. */
    fun Activity.awaitTask() = idleUntil { window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }

    /** Text of the snackbar showing in the activity, or null. */
    fun Activity.snackbar(): String? = findAll(window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text && it.isShown }?.text?.toString()

    /**
     * Depth-first, with the view itself first.
     */
    fun findAll(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the restarter that MainActivity scheduled, as WorkManager runs a due periodic work. */
    fun runRestarter(): ListenableWorker.Result {
        val wm = WorkManager.getInstance(app) as WorkManagerImpl
        // MainActivity stores the restarter's work id in preferences when it schedules the work.
        val work = wm.getWorkInfoById(UUID.fromString(AppPreferences.workServiceRestarterUUID)).get()!!
        val params = WorkerParameters(work.id, work.outputData, work.tags, WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // The work's only tag is used as the worker class name. Work with more than one tag makes
        // single() throw.
        return wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, work.tags.single(), params)!!
            .startWork().get()
    }

    /** The history list's row that shows [number], if it is on screen. */
    fun MainActivity.historyRow(number: String) = row(R.id.history_recycler, R.id.log_number, number)

    /** The row of list [list] whose view [textId] shows [text], if it is on screen. */
    fun Activity.row(list: Int, textId: Int, text: String): View? = findViewById<View>(list)?.let { l ->
        findAll(l).firstOrNull { it.id == textId && (it as TextView).text.toString() == text }?.parent as View?
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Runs the posts that the click caused before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
