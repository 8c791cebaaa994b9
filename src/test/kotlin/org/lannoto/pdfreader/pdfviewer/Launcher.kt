package org.lannoto.pdfreader.pdfviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start with Robolectric as its host, left out of the default test run:
 *   mvn -q test -Dtest=Launcher -Dpdfs=FOLDER [-Dshot=FILE.png]
 * External storage holds the PDF files of FOLDER; the launcher activity of the manifest starts and
 * hands over to MainActivity; the rows of the three tabs are printed and the main screen is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val folder = File(System.getProperty("pdfs") ?: error("name a folder of PDF files: -Dpdfs=FOLDER"))
        val storage = Host.start()
        folder.listFiles()!!.filter { it.isFile }.forEach { it.copyTo(File(storage, it.name), true) }
        val app = RuntimeEnvironment.getApplication()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<SplashActivity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val screen = main.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()

        for (tab in main.supportFragmentManager.fragments) {
            println("== ${tab.javaClass.simpleName}")
            val list = tab.requireView().findViewById<RecyclerView>(R.id.mainPDFRecyclerView)
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                println("  ${row.findViewById<TextView>(R.id.itemTitle)?.text}  ${row.findViewById<TextView>(R.id.itemSize)?.text}")
            }
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val shot = File(System.getProperty("shot") ?: "target/main-screen.png").absoluteFile
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main screen saved: $shot")
    }
}
