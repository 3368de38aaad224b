package com.eldelin.qvatelrecargas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import stubs.RechargeApiServer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app as Android does, from the launcher activity in the manifest, and goes
 * through the first-run setup as a new user would, to the main screen, where it sends a number to
 * the stand-in recharge API (stubs/server) and opens the history. Run with
 *   mvn test -Dtest=AppLauncher
 * Each screen is written to target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher : AppTest() {

    @Test
    fun startApp() {
        // The token the server accepts must match the one typed in the token step.
        val server = RechargeApiServer("my-token").start()
        val splash = launch().get()
        shot(splash, "1-splash")
        // The splash moves on to the welcome step by itself, so this waits for its button.
        idleUntil { splash.findViewById<android.view.View>(R.id.button_next) != null }
        shot(splash, "2-welcome")
        splash.click(R.id.button_next)
        splash.type(R.id.token, "my-token")
        shot(splash, "3-token")
        splash.click(R.id.button_next)
        shot(splash, "4-account-type")
        // The account type is left unticked, which means the API, so the next step is the default
        // price.
        splash.click(R.id.button_next)
        shot(splash, "5-default-price")
        splash.click(R.id.button_next)
        val main = followToMain(splash)
        // Typed with +53. The history row shows it without the prefix.
        main.type(R.id.number, "+5351234567")
        main.click(R.id.button_accept)
        shot(main, "6-main")
        main.menu(R.id.action_send)
        confirmSend()
        main.awaitTask()
        main.menu(R.id.action_history)
        idleUntil { main.historyRow("51234567") != null }
        shot(main, "7-history")
        server.stop()
    }

    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Drawn at the decor view's size, which comes from the qualifiers set on the class.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").absoluteFile
        // Creates target/screenshots/ on the first shot.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen -> $file")
    }
}
