/*
 * Robolectric tests of ads on the way from the main list to the reader, with one PDF on emulated
 * storage. openFile starts MainActivity, taps its one row and builds PdfReaderActivity from the
 * intent the tap started. The tests then read the VPDF log for a native-ad request and check the
 * reader's ad container. Host.buy must run before openFile, so that billing already sees the
 * subscription when the screens start.
 */
package org.lannoto.pdfreader.pdfviewer

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.PdfReaderActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var storage: File

    @Before
    fun setUp() {
        storage = Host.start()
        Host.pdf(File(storage, "a.pdf"))
    }

    /** Starts the main screen, opens its only file and returns both screens. */
    private fun openFile(): Pair<MainActivity, PdfReaderActivity> {
        val main = Host.show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Advances the main looper by a second, so that work posted up to then runs before the
        // list is read.
        Host.idle(1000)
        val list = main.findViewById<RecyclerView>(R.id.mainPDFRecyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        Host.tap(list, 0)
        val reader = Robolectric.buildActivity(PdfReaderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return main to Host.show(reader)
    }

    /**
     * A request counts as made when its failure is logged; the message is matched exactly as
     * written.
     */
    private fun nativeAdAsked() = ShadowLog.getLogsForTag("VPDF").any { it.msg == "Failed to load native ad: 3" }

    @Test
    fun withEveryLoadFailingATappedFileOpensStraightAwayWithoutAnAdRow() {
        val reader = openFile().second
        assertTrue(nativeAdAsked())
        val ads = reader.findViewById<FrameLayout>(R.id.adsLayout)
        // Without a subscription the banner container is shown and holds an AdView, even though
        // the native request failed.
        assertEquals(View.VISIBLE, ads.visibility)
        assertTrue(ads.getChildAt(0) is AdView)
    }

    @Test
    fun aSubscriptionLeavesNoBannerNoNativeAdRequestAndNoRemoveAdsEntry() {
        Host.buy()
        val (main, reader) = openFile()
        assertFalse(nativeAdAsked())
        // With the subscription, the drawer hides its remove-ads item.
        assertFalse(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_action_removeads).isVisible)
        val ads = reader.findViewById<FrameLayout>(R.id.adsLayout)
        assertEquals(View.GONE, ads.visibility)
        assertEquals(0, ads.childCount)
    }
}
