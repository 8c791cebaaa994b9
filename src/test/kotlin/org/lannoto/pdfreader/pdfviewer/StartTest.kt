/*
 * Starts the app at SplashActivity and checks that, after the splash delay, it hands over to
 * MainActivity, finishes, and resets MainApplication.allFilesPerm.
 */
package org.lannoto.pdfreader.pdfviewer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashHandsOverToMainActivity() {
        // Confirms that the manifest makes MainApplication the application class.
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        Host.start()
        // Coming back from the all-files settings screen: the next process start shows no app-open ad and clears this.
        MainApplication.allFilesPerm = 1
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moves the main looper forward by SPLASH_DELAY so that the delayed hand-over runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // The flag set above has been cleared to 0.
        assertEquals(0, MainApplication.allFilesPerm)
    }
}
