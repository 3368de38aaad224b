package com.eldelin.qvatelrecargas

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.eldelin.qvatelrecargas.firstconfig.FragmentSplash

/**
 * Launcher: hosts the splash, the first-run setup and the PIN check, then opens the main screen
 * with the autocomplete words the splash loaded.
 */
class SplashActivity : AppCompatActivity() {
    private var words = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Only on a first start. After recreation the fragment manager restores whichever setup
        // step was showing, and replacing it here would send the user back to the splash.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, FragmentSplash.newInstance())
                .commit()
    }

    fun setWords(words: ArrayList<String>) {
        this.words = words
    }

    /**
     * Passes whatever list setWords last stored, or an empty list if it was never called.
     */
    fun nextActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putStringArrayListExtra(AUTOCOMPLETE_WORDS, words)
        startActivity(intent)
        // Finishing the launcher means Back on the main screen leaves the app instead of returning
        // here.
        finish()
    }
}
