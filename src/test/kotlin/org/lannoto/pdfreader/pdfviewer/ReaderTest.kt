/*
 * Robolectric tests of the reader: opening a file from the main list or from another app's intent,
 * page navigation, password prompts, printing, full screen and favourites. GraphicsMode NATIVE
 * makes drawing produce real pixels, which dark() counts to show that page text was rendered. The
 * PrintService shadow replaces PrintManager.print and keeps the print adapter, which printed()
 * then drives to write the job to a file. Loading is asynchronous, so the tests wait on the page
 * label or on dialogs before they assert.
 */
package org.lannoto.pdfreader.pdfviewer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.PdfReaderActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Without NATIVE graphics, drawing into a Bitmap would leave it blank and dark() would always
 * return 0.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ReaderTest.PrintService::class])
class ReaderTest {
    /** The host has no print service: this one takes the job's adapter, as a print dialog would. */
    @Implements(PrintManager::class)
    class PrintService {
        /**
         * Keeps the adapter in the companion's job field and returns null, so the reader gets a
         * null PrintJob.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? { job = adapter; return null }
        /**
         * Static, so it outlives each test; printed() clears it before printing.
         */
        companion object { var job: PrintDocumentAdapter? = null }
    }

    private lateinit var storage: File
    /**
     * A getter, so each use gets the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        storage = Host.start()
    }

    /** Opens the only file on storage as the user does: MainActivity, a tap on its row. */
    private fun openFromMain(): PdfReaderActivity {
        // Row 0 is the file only when storage holds a single PDF; with more files the tap could
        // open another one.
        val main = Host.show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        Host.tap(main.findViewById(R.id.mainPDFRecyclerView), 0)
        // Builds the reader from the intent that MainActivity started for the tapped row.
        return open(shadowOf(main).nextStartedActivity)
    }

    private fun open(intent: Intent) = Host.show(Robolectric.buildActivity(PdfReaderActivity::class.java, intent).setup().get())

    /**
     * The label reads "current/total", for example "1/5"; it is empty until the document has
     * loaded.
     */
    private fun label(r: PdfReaderActivity) = r.findViewById<TextView>(R.id.pageLabel).text.toString()

    /**
     * Returns the same activity so that calls can be chained, as in loaded(openFromMain()).
     */
    private fun loaded(r: PdfReaderActivity): PdfReaderActivity {
        Host.waitFor { label(r).isNotEmpty() }
        return r
    }

    /** Pixels of the drawn page view dark enough to be text. */
    private fun dark(pdf: PDFView): Int {
        // createBitmap throws IllegalArgumentException when the width or height is 0, so the view
        // must already be laid out.
        val bitmap = Bitmap.createBitmap(pdf.width, pdf.height, Bitmap.Config.ARGB_8888)
        pdf.draw(Canvas(bitmap))
        val pixels = IntArray(pdf.width * pdf.height).also { bitmap.getPixels(it, 0, pdf.width, 0, 0, pdf.width, pdf.height) }
        // A pixel counts as dark when its red, green and blue sum to less than 300. White (765)
        // and grey 100,100,100 (exactly 300) do not count; black (0) does.
        return pixels.count { Color.red(it) + Color.green(it) + Color.blue(it) < 300 }
    }

    @Test
    fun readerShowsThePageWithItsTextAndPageLabelAndJumpsOnlyToPagesOneToN() {
        Host.pdf(File(storage, "five.pdf"), pages = 5)
        val r = loaded(openFromMain())
        assertEquals("five.pdf", r.title)
        assertEquals("1/5", label(r))
        val field = r.findViewById<EditText>(R.id.curPage)
        val pdf = r.findViewById<PDFView>(R.id.pdfViewer)
        val ads = r.findViewById<View>(R.id.adsLayout)
        // The banner stub measures 0 by 0, so the PDF view gets all of the parent's height except
        // the toolbar.
        assertEquals(0, ads.height) // an empty banner takes no room
        assertEquals((ads.parent as View).height - r.findViewById<View>(R.id.pdfViewToolbar).height, pdf.height)
        // Rendering runs after loading, so the test polls until text pixels appear.
        Host.waitFor { dark(pdf) > 0 }
        field.setText("3")
        // Typing "3" jumps to page index 2, since currentPage counts from 0, and the label then
        // reads "3/5".
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Host.idle()
        assertEquals(2, pdf.currentPage)
        assertEquals("3/5", label(r))
        // A page below 1, a page past 5, and text that is not a number are each ignored: the page
        // stays at index 2.
        for (refused in listOf("0", "6", "two")) {
            field.setText(refused)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            Host.idle()
            assertEquals(2, pdf.currentPage)
        }
    }

    @Test
    fun protectedFileAsksForItsPasswordSaysWhenWrongAndOpensWithTheRightOne() {
        Host.pdf(File(storage, "secret.pdf"), pages = 2, password = "open sesame")
        val r = openFromMain()
        // The password is asked for only after the asynchronous load fails, so the test waits for
        // a dialog.
        Host.waitFor { ShadowDialog.getLatestDialog() != null }
        // The first prompt shows no error toast; the error toast appears only after a wrong
        // answer.
        assertNull(ShadowToast.getLatestToast())
        fun answer(password: String) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // single() fails unless the dialog holds exactly one EditText.
            edits(dialog.window!!.decorView).single().setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle()
        }
        val first = ShadowDialog.getLatestDialog()
        answer("wrong")
        // A wrong password opens a new dialog instance, so the test waits until the latest dialog
        // is no longer the first one.
        Host.waitFor { ShadowDialog.getLatestDialog() !== first }
        assertEquals(r.getString(R.string.err_invalidpassword), ShadowToast.getTextOfLatestToast())
        answer("open sesame")
        loaded(r)
        assertEquals("1/2", label(r))

        r.onOptionsItemSelected(RoboMenuItem(R.id.action_print))
        // A document opened with a password is refused for printing, with a toast.
        assertEquals(r.getString(R.string.txt_passdoccannotprint), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Walks the view tree depth first and gathers each EditText found.
     */
    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()

    /** Prints from the reader's menu and returns what the print job writes, all its pages. */
    private fun printed(r: PdfReaderActivity): ByteArray {
        PrintService.job = null // a job from an earlier print must not stand in for this one
        // Selecting the menu item makes the app call print, which stores the adapter in
        // PrintService.job.
        r.onOptionsItemSelected(RoboMenuItem(R.id.action_print))
        val out = File(storage, "printed.pdf")
        var finished: Array<out PageRange>? = null
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            PrintService.job!!.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { finished = pages }
            })
        }
        // finished is checked right after the descriptor is closed, so the adapter must call
        // onWriteFinished before onWrite returns.
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), finished)
        return out.readBytes()
    }

    @Test
    fun printWritesTheFileThroughPdfDocAdapter() {
        val file = Host.pdf(File(storage, "print.pdf"), pages = 3)
        val r = loaded(openFromMain())
        // The printed bytes equal the file's bytes, so printing copies the document unchanged.
        assertArrayEquals(file.readBytes(), printed(r))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun fullScreenHidesTheToolbarBackBringsItBackAndBackAgainCloses() {
        Host.pdf(File(storage, "a.pdf"))
        val r = loaded(openFromMain())
        r.onOptionsItemSelected(RoboMenuItem(R.id.action_full))
        assertFalse(r.supportActionBar!!.isShowing)
        // With the toolbar hidden, the first back press only brings it back and leaves the
        // activity open.
        r.onBackPressed()
        assertTrue(r.supportActionBar!!.isShowing)
        assertFalse(r.isFinishing)
        r.onBackPressed()
        assertTrue(r.isFinishing)
        // The second back press finishes the activity with result code 1002.
        assertEquals(1002, shadowOf(r).resultCode)
    }

    @Test
    fun favouritesKeepTheFileOnce() {
        val file = Host.pdf(File(storage, "fav.pdf"))
        // The first favourite of all, before any list is stored, from a reader another app started.
        loaded(open(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("absPath", file.path))).onOptionsItemSelected(RoboMenuItem(R.id.action_fav))
        val r = loaded(openFromMain())
        r.onOptionsItemSelected(RoboMenuItem(R.id.action_fav))
        // Two more taps from the main list still leave one entry: the stored JSON array holds the
        // path once, and the last toast still says it was added.
        r.onOptionsItemSelected(RoboMenuItem(R.id.action_fav))
        assertEquals("[\"${file.path}\"]", app.getSharedPreferences("preferences", 0).getString("favorite", ""))
        assertEquals(r.getString(R.string.txt_added_to_favorites), ShadowToast.getTextOfLatestToast())
        val main = Host.show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The third fragment in MainActivity's fragment manager lists one row for the single
        // favourite.
        assertEquals(1, main.supportFragmentManager.fragments[2].requireView().findViewById<RecyclerView>(R.id.mainPDFRecyclerView).adapter!!.itemCount)
    }

    /**
     * Serves one file for content URIs. The display name is fixed, and the file is opened from the
     * URI's "path" query parameter.
     */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Shared report.pdf")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.getQueryParameter("path")!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun fileHandedOverByAnotherAppOpensTitledByItsNameOrLastPathSegment() {
        val file = Host.pdf(File(storage, "Download/handed.pdf"), pages = 4)
        // Registers the provider under the authority "shared.files" used by the URI below.
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files")
        val content = Uri.parse("content://shared.files/doc?path=${file.path}")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/pdf")
        // single() fails unless the manifest's filters match exactly one activity, the reader, for
        // a PDF content URI.
        assertEquals(PdfReaderActivity::class.java.name, app.packageManager.queryIntentActivities(view, 0).single().activityInfo.name)
        val fromContent = loaded(open(view))
        // For a content URI the title comes from the provider's DISPLAY_NAME column.
        assertEquals("Shared report.pdf", fromContent.title)
        assertEquals("1/4", label(fromContent))
        // Printing also works from a document read through the content provider.
        assertArrayEquals(file.readBytes(), printed(fromContent))

        val fromFile = loaded(open(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf")))
        // For a file URI the title is the last path segment.
        assertEquals("handed.pdf", fromFile.title)
    }
}
