/*
 * Robolectric tests of MainActivity and its three tabs: the storage scan, lists and empty views,
 * search, history, drawer, the rating dialog on back, install statistics and the size text. Each
 * test writes files under emulated storage and seeds preferences before calling start, which sets
 * the all-files app op and lays the window out. Helpers read a tab by its fragment class, and
 * private members are reached by reflection.
 */
package org.lannoto.pdfreader.pdfviewer

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.ymb.ratingbar_lib.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.PdfReaderActivity
import org.lannoto.pdfreader.pdfviewer.activity.PremActivity
import org.lannoto.pdfreader.pdfviewer.activity.SettingsActivity
import org.lannoto.pdfreader.pdfviewer.adapter.PdfFilesAdapter
import org.lannoto.pdfreader.pdfviewer.fragments.FragFavorite
import org.lannoto.pdfreader.pdfviewer.fragments.FragHistory
import org.lannoto.pdfreader.pdfviewer.fragments.FragMain
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var storage: File
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        storage = Host.start()
        // The dialog test's OK click sets this to 1, so each test resets it to 0.
        MainApplication.allFilesPerm = 0
    }

    /**
     * Writes size zero bytes and makes the parent folders; the content is no PDF, as the tests
     * check only names and sizes.
     */
    private fun file(path: String, size: Int = 600) = File(storage, path).apply { parentFile.mkdirs(); writeBytes(ByteArray(size)) }

    private fun start(grant: Boolean = true): ActivityController<MainActivity> {
        // MODE_DEFAULT leaves all-files access ungranted, so the screen shows its permission
        // dialog.
        val mode = if (grant) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        // setup runs create through resume; Host.show then gives the window a 1080x1920 layout, so
        // that list rows exist.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.show(it.get()) }
    }

    /**
     * first throws NoSuchElementException if no fragment of that class is attached, and
     * requireView throws before the tab has a view.
     */
    private fun list(a: MainActivity, tab: Class<out Fragment>): RecyclerView =
        a.supportFragmentManager.fragments.first { tab.isInstance(it) }.requireView().findViewById(R.id.mainPDFRecyclerView)

    private fun titles(a: MainActivity, tab: Class<out Fragment>): List<String> {
        val adapter = list(a, tab).adapter as PdfFilesAdapter
        // Reads the adapter's items, not the visible rows, so off-screen files count too; an item
        // that is not a PDFFile fails the cast.
        return (0 until adapter.itemCount).map { (adapter.getItem(it) as PDFFile).title }
    }

    /**
     * The empty view is a sibling of the list and is found through the list's parent.
     */
    private fun empty(a: MainActivity, tab: Class<out Fragment>) =
        (list(a, tab).parent as View).findViewById<View>(R.id.emptyLinearLayout).visibility == View.VISIBLE

    @Test
    fun allFilesDialogOkOpensTheSettingsScreenAndCancelLogs() {
        val a = start(grant = false).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // OK must set allFilesPerm to 1 and start the all-files settings screen for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(1, MainApplication.allFilesPerm)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        start(grant = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        // Cancel only logs, and the message keeps its leading space.
        assertTrue(ShadowLog.getLogsForTag("VPDF").any { it.msg == " not granted" })
    }

    @Test
    fun mainTabListsEveryPdfOnceNewestNameFirstWithItsSize() {
        // b.pdf in two folders must give one row; the top Android and data folders are skipped,
        // but a deeper data folder is not; an upper-case extension counts, while a text file and a
        // folder named like a PDF do not.
        file("b.pdf")
        file("other/b.pdf")
        file("docs/A.PDF", 1536)
        file("docs/deep/data/c.pdf")
        file("Android/skipped.pdf")
        file("data/skipped.pdf")
        file("notes.txt")
        File(storage, "folder.pdf").mkdirs()
        val a = start().get()
        assertEquals(listOf("c.pdf", "b.pdf", "A.PDF"), titles(a, FragMain::class.java))
        val row = list(a, FragMain::class.java).findViewHolderForAdapterPosition(2)!!.itemView
        // Row 2 is A.PDF: 1536 / 1024 = 1.5, shown with one decimal.
        assertEquals("1.5 KB", row.findViewById<TextView>(R.id.itemSize).text.toString())
        assertFalse(empty(a, FragMain::class.java))
    }

    @Test
    fun emptyViewShowsWithoutPdfs() {
        file("notes.txt")
        val a = start().get()
        assertTrue(empty(a, FragMain::class.java))
        assertTrue(empty(a, FragHistory::class.java))
        assertTrue(empty(a, FragFavorite::class.java))
    }

    @Test
    fun historyAndFavouriteTabsShowTheStoredFilesThatExist() {
        val a = file("a.pdf").path
        val b = file("b.pdf").path
        // Stored as a JSON array of paths, where /gone.pdf does not exist.
        prefs.edit().putString("historyList", "[\"$b\",\"/gone.pdf\",\"$a\"]").putString("favorite", "[\"$b\"]").commit()
        val main = start().get()
        // The missing path is dropped and the stored order is kept: b, then a.
        assertEquals(listOf("b.pdf", "a.pdf"), titles(main, FragHistory::class.java))
        assertEquals(listOf("b.pdf"), titles(main, FragFavorite::class.java))
    }

    @Test
    fun aRecreatedMainScreenLeavesNoRemoveAdReceiverBehind() {
        // Reads LocalBroadcastManager's private receiver map by reflection; its size counts the
        // registered receivers.
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(app)) as Map<*, *>
        val controller = start()
        val count = receivers.size
        // recreate destroys the screen and builds a new one, so an equal count means the old
        // screen unregistered what it registered.
        controller.recreate()
        assertEquals(count, receivers.size)
    }

    @Test
    fun bottomNavigationSwitchesTabsAndThePagerDoesNotSwipe() {
        val a = start().get()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val pager = a.findViewById<ViewPager>(R.id.mainViewPager)
        // Favourites is page 2, history page 1 and main page 0.
        nav.selectedItemId = R.id.action_favorite
        assertEquals(2, pager.currentItem)
        nav.selectedItemId = R.id.action_history
        assertEquals(1, pager.currentItem)
        nav.selectedItemId = R.id.action_main
        assertEquals(0, pager.currentItem)
        val now = SystemClock.uptimeMillis()
        // The pager returns false for both a touch and an intercepted move, so a swipe cannot
        // change pages.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 500f, 0)))
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f, 500f, 0)))
    }

    @Test
    fun searchFiltersTheCurrentTabByTitleIgnoringCaseAndEmptyQueryRestoresIt() {
        val alpha = file("alpha.pdf").path
        val beta = file("Beta.pdf").path
        val gamma = file("gamma.pdf").path
        // gamma and Beta are favourites and alpha and Beta are history; the main tab holds all
        // three.
        prefs.edit().putString("historyList", "[\"$alpha\",\"$beta\"]").putString("favorite", "[\"$gamma\",\"$beta\"]").commit()
        val a = start().get()
        val search = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_navigation)

        // The filter matches part of the title, ignoring case, and applies to the tab the bottom
        // navigation shows; an empty query brings back the full list in its first order.
        search.setQuery("BET", false)
        assertEquals(listOf("Beta.pdf"), titles(a, FragMain::class.java))
        search.setQuery("", false)
        assertEquals(listOf("gamma.pdf", "alpha.pdf", "Beta.pdf"), titles(a, FragMain::class.java))

        nav.selectedItemId = R.id.action_history
        search.setQuery("ALP", false)
        assertEquals(listOf("alpha.pdf"), titles(a, FragHistory::class.java))
        search.setQuery("", false)
        assertEquals(listOf("alpha.pdf", "Beta.pdf"), titles(a, FragHistory::class.java))

        nav.selectedItemId = R.id.action_favorite
        search.setQuery("mm", false)
        assertEquals(listOf("gamma.pdf"), titles(a, FragFavorite::class.java))
        search.setQuery("", false)
        assertEquals(listOf("gamma.pdf", "Beta.pdf"), titles(a, FragFavorite::class.java))
    }

    @Test
    fun tappingAFileOpensTheReaderAndKeepsEachPathOnceInHistoryNewestLast() {
        val a = file("a.pdf").path
        val b = file("b.pdf").path
        val controller = start()
        val main = controller.get()
        // Row 1 of the main tab is a.pdf, because the main tab lists b before a.
        Host.tap(list(main, FragMain::class.java), 1)
        val open = shadowOf(main).nextStartedActivity
        // The reader gets the title, the absolute path and a file URI of the same path.
        assertEquals(PdfReaderActivity::class.java.name, open.component!!.className)
        assertEquals("a.pdf", open.getStringExtra("title"))
        assertEquals(a, open.getStringExtra("absPath"))
        assertEquals(Uri.fromFile(File(a)), open.data)

        // Each pause and resume runs the screen's onPause and onResume between taps, as coming
        // back from the reader would.
        controller.pause().resume()
        Host.tap(list(main, FragMain::class.java), 0)
        controller.pause().resume()
        Host.tap(list(main, FragMain::class.java), 1)
        // Opened a, b, a: opening a again moves it to the end, so each path appears once and the
        // newest is last.
        assertEquals("[\"$b\",\"$a\"]", prefs.getString("historyList", ""))

        controller.pause().resume()
        Host.tap(list(main, FragHistory::class.java), 0)
        assertEquals(b, shadowOf(main).nextStartedActivity.getStringExtra("absPath"))
    }

    @Test
    fun drawerOpensPremiumFeedbackMailAndSettings() {
        val a = start().get()
        val menu = a.findViewById<NavigationView>(R.id.nav_view).menu
        // Visible with no subscription, since Host.start empties the store's purchases.
        assertTrue(menu.findItem(R.id.nav_action_removeads).isVisible)
        menu.performIdentifierAction(R.id.nav_action_removeads, 0)
        assertEquals(PremActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_action_feedback, 0)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Feedback goes through a chooser that wraps a SENDTO mail intent with no address and the
        // feedback subject.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(a.getString(R.string.ll_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        menu.performIdentifierAction(R.id.nav_action_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    private fun rateDialog(a: MainActivity): View {
        // Back shows the rating dialog as a fragment tagged VPDF; requireView throws if none was
        // added.
        a.onBackPressed()
        Host.idle()
        return a.supportFragmentManager.findFragmentByTag("VPDF")!!.requireView()
    }

    @Test
    fun backAsksForARatingOnceAndKeepsTheAnswer() {
        val appPrefs = app.getSharedPreferences("APP", 0)
        val later = start().get()
        rateDialog(later).findViewById<View>(R.id.rateCancel).performClick()
        // Cancel stores rt_later as "1" in the "APP" file and still finishes the screen; with
        // rt_later set, the next back finishes at once with no dialog.
        assertEquals("1", appPrefs.getString("rt_later", null))
        assertTrue(later.isFinishing)
        val again = start().get()
        again.onBackPressed()
        Host.idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("VPDF"))
        assertTrue(again.isFinishing)

        appPrefs.edit().clear().commit()
        val low = start().get()
        val dialog = rateDialog(low)
        // A rating of 3 shows the message field; submit stores rt_ok as the rating's text and
        // opens nothing.
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rateMessage).visibility)
        dialog.findViewById<EditText>(R.id.rateMessage).setText("more colours")
        dialog.findViewById<Button>(R.id.rateSubmit).performClick()
        assertEquals("3.0", appPrefs.getString("rt_ok", null))
        assertNull(shadowOf(low).nextStartedActivity)
        assertTrue(low.isFinishing)

        appPrefs.edit().clear().commit()
        val five = start().get()
        val fiveDialog = rateDialog(five)
        assertEquals(View.GONE, fiveDialog.findViewById<View>(R.id.rateSubmit).visibility)
        // Five stars store "5.0" and open the store page at once, without a submit click; before
        // any rating, submit stays hidden.
        fiveDialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        assertEquals("5.0", appPrefs.getString("rt_ok", null))
        assertEquals("market://details?id=${app.packageName}", shadowOf(five).nextStartedActivity.dataString)
    }

    @Test
    fun installStatisticsKeepOneUuidAndAskForTheReferrerWhileSendRefIsAbsent() {
        // The private referrerClient field is read by reflection and is set only while send_ref is
        // absent from "APP".
        val referrer = MainActivity::class.java.getDeclaredField("referrerClient").apply { isAccessible = true }
        val appPrefs = app.getSharedPreferences("APP", 0)
        assertTrue(referrer.get(start().get()) != null)
        val uuid = appPrefs.getString("uuid", null)!!
        appPrefs.edit().putString("send_ref", "1").commit()
        // With send_ref "1", no client is made, and the uuid from the first start stays the same.
        assertNull(referrer.get(start().get()))
        assertEquals(uuid, appPrefs.getString("uuid", null))
    }

    @Test
    fun sizeTextChangesUnitAtEachBoundary() {
        // humanReadableByteCountBin is private, so reflection calls it on a started screen.
        val size = MainActivity::class.java.getDeclaredMethod("humanReadableByteCountBin", Long::class.javaPrimitiveType)
        size.isAccessible = true
        val main = start().get()
        fun text(bytes: Long) = size.invoke(main, bytes) as String
        val top = 0xfffccccccccccccL
        // 1023 stays in bytes with no decimal, and 1024 is the first value shown in KB.
        assertEquals("1023 B", text(1023))
        assertEquals("1.0 KB", text(1024))
        val units = listOf("KB", "MB", "GB", "TB", "PiB")
        // For each unit, top shifted right prints as 1023.9 of that unit and one more byte prints
        // 1.0 of the next; the labels run KB, MB, GB, TB, PiB, EiB as the code prints them.
        for ((i, shift) in listOf(40, 30, 20, 10, 0).withIndex()) {
            assertEquals("1023.9 ${units[i]}", text(top shr shift))
            assertEquals("1.0 ${if (i < 4) units[i + 1] else "EiB"}", text((top shr shift) + 1))
        }
        // Long.MAX_VALUE prints 8.0 EiB, while -1 and Long.MIN_VALUE print N/A.
        assertEquals("8.0 EiB", text(Long.MAX_VALUE))
        assertEquals("N/A", text(-1))
        assertEquals("N/A", text(Long.MIN_VALUE))
    }
}
