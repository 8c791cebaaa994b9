/*
 * Shows a PDF from the launching intent's data URI in a PDF view, with a page counter, a
 * go-to-page field, password prompting, printing, a full-screen toggle and a favorites list.
 * onCreate reads the night-mode and horizontal-scroll settings from the default shared
 * preferences, sets up a banner ad unless a subscription exists, reads the intent extras and then
 * calls loadPDF. When loading fails on a password, a dialog stores the entered text and calls
 * loadPDF again, so the same viewer is reconfigured and reloaded. The first password failure also
 * sets a flag that blocks printing for the rest of this activity's life. The ad view exists only
 * without a subscription, so every lifecycle method checks that it was initialized.
 */
package org.lannoto.pdfreader.pdfviewer.activity

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.OpenableColumns
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.shockwave.pdfium.PdfPasswordException
import java.io.File
import java.io.FileNotFoundException
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.adapter.PDFDocAdapter
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.lannoto.pdfreader.pdfviewer.databinding.ActivityPdfViewerBinding

class PdfReaderActivity : AppCompatActivity() {

    /**
     * Result code passed to setResult when the reader is left through back or the home button.
     */
    private val RESULT_PDF_CLOSE = 1002
    private lateinit var binding: ActivityPdfViewerBinding
    private var nightMode: Boolean = false
    private var horizontalScroll: Boolean = false
    /**
     * File handed to the print adapter; set from the URI path in loadPDF and replaced by a cache
     * copy for content URIs when printing.
     */
    private lateinit var fl: File
    /**
     * Stays null until the password dialog supplies a value, and is passed to the viewer on every
     * load.
     */
    private var password: String? = null
    /**
     * Set on the first password error and never cleared in this class, so printing stays refused
     * afterwards.
     */
    private var setPass: Boolean = false
    private var pdfTitle: String? = null
    private var uri: Uri? = null
    private var absolutePath: String? = null
    /**
     * Updated only by the page-change callback, so it is 0 before the first page is shown and the
     * go-to-page field then rejects every number.
     */
    private var pagesCount = 0
    /**
     * Counts presses of OK in the password dialog; the first prompt shows no toast, and a later
     * password error shows the invalid-password toast.
     */
    private var errPassCount = 0
    /**
     * Guards the layout listener, which is never removed, so that the banner loads only once.
     */
    private var initialLayoutComplete = false

    /**
     * Converts the ads layout width from pixels to dp, falling back to the screen width while the
     * layout still has width 0; for example, 1080 px at density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = binding.adsLayout.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    companion object {
        private const val TAG = "VPDF"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.pdfViewToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val sp = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */)
        nightMode = sp.getBoolean("settings_night_mode", false)
        horizontalScroll = sp.getBoolean("settings_scroll_horizontal", false)

        // With a subscription, no AdView is created and the ad area is hidden.
        if (!BillingProvider.hasSubscription()) {
            adView = AdView(this)
            binding.adsLayout.addView(adView)
            // Since we're loading the banner based on the adsLayout size, we need to wait until this
            // view is laid out before we can get the width.
            binding.adsLayout.viewTreeObserver.addOnGlobalLayoutListener(
                ViewTreeObserver.OnGlobalLayoutListener {
                    // Global layout callbacks repeat on every layout pass, so only the first one,
                    // when the width is known, loads the banner.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true
                        loadBanner()
                    }
                }
            )
        } else binding.adsLayout.visibility = View.GONE

        // The title extra is optional; absPath is used only when adding to favorites.
        pdfTitle = intent?.getStringExtra("title")
        absolutePath = intent?.getStringExtra("absPath")
        uri = intent?.data
        loadPDF()
    }

    // Called when leaving the activity
    public override fun onPause() {
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    // Called when returning to the activity
    public override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    // Called before the activity is destroyed
    public override fun onDestroy() {
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Assigned only in onCreate when there is no subscription, hence the isInitialized checks in
     * the lifecycle methods.
     */
    private lateinit var adView: AdView

    /**
     * Runs from the first layout callback, so getAdSize can read the laid-out width.
     */
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.adBanner)
        adView.setAdSize(getAdSize())

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        adView.loadAd(adRequest)
    }

    /**
     * Does nothing when the intent has no data URI; it is called from onCreate and again after
     * each password entry.
     */
    private fun loadPDF() {
        if (uri != null) {

            // The title extra takes precedence; without it, the display name or the last path
            // segment is used.
            if (pdfTitle == null) this.title = uri?.let { getFileName(it) }
            if (pdfTitle != null) this.title = pdfTitle


            // Built from the URI path and kept for printing, which reads this file directly; a content
            // URI's path names no file, so printing copies its bytes to one first.
            fl = File(uri!!.path!!)

            try {

                binding.pdfViewer.fromUri(uri)
                    .onError { it ->
                        if (it is PdfPasswordException) {
                            // A password failure marks the document as protected and prompts
                            // again; each OK reloads the document with the new password.
                            setPass = true
                            showPasswordDialog(this)
                            if (errPassCount > 0)
                                Toast.makeText(
                                    this.applicationContext,
                                    getString(R.string.err_invalidpassword),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                        } else if (it is FileNotFoundException) {
                            // Loading runs in the background, so a missing file arrives here, not
                            // in the catch below.
                            Toast.makeText(applicationContext, getString(R.string.txt_filenotfound), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .password(password)
                    .spacing(8)
                    .nightMode(nightMode)
                    .swipeHorizontal(horizontalScroll)
                    .onPageChange { page: Int, pageCount: Int ->
                        binding.pageLabel.text = page.let { "${it + 1}/$pageCount" }
                        // Kept for the range check in the go-to-page field.
                        pagesCount = pageCount
                    }
                    .pageSnap(true)
                    .autoSpacing(true)
                    .pageFling(true)
                    .load()


                // Set again on every reload, replacing the previous listener.
                binding.curPage.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val curPage = binding.curPage.text.toString()
                        // The entered number is one-based, so "3" in a 10-page document jumps to
                        // index 2; non-numbers and values outside 1..pagesCount leave the view
                        // where it is.
                        val crPg: Int? = curPage.toIntOrNull()
                        if (binding.pdfViewer != null && crPg != null && crPg <= pagesCount && crPg > 0) {
                            binding.pdfViewer.jumpTo(crPg - 1)
                            Toast.makeText(this.applicationContext, crPg.toString(), Toast.LENGTH_SHORT)
                                .show()
                            // Returning false here leaves the Done action unconsumed so its
                            // default handling still runs; the other cases return true and consume
                            // the event.
                            return@setOnEditorActionListener false
                        }
                    }
                    true
                }

            } catch (e: FileNotFoundException) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.txt_filenotfound),
                    Toast.LENGTH_SHORT
                )
                    .show()


            }
        }
    }

    /**
     * OK counts the attempt, stores the text and reloads; Cancel only dismisses, leaving the
     * document unloaded. The padding values are raw pixels.
     */
    private fun showPasswordDialog(c: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(c)
        val edittext = EditText(c)
        edittext.hint = "Enter Password"
        edittext.maxLines = 1
        val frameLayout = FrameLayout(c)
        frameLayout.setPaddingRelative(45, 15, 45, 0)
        builder.setTitle(getString(R.string.ll_protecteddocument))
        builder.setMessage(getString(R.string.txt_enterthepassword))
        frameLayout.addView(edittext)
        builder.setView(frameLayout)

        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                errPassCount += 1
                password =
                    edittext.text.toString()
                loadPDF()
            }

        })
        builder.setNegativeButton(getString(R.string.ll_cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
            }
        })
     builder.show()
    }

    /**
     * For content URIs, asks the resolver for the display name, printing any failure and closing
     * the cursor. Otherwise, or when no name is found, it keeps what follows the last '/', so
     * "/docs/a.pdf" gives "a.pdf".
     */
    private fun getFileName(uri: Uri): String? {

        var result: String? = null
        if (uri.scheme == "content") {
            var cursor: Cursor? = null
            try {
                cursor = contentResolver.query(uri, null, null, null, null)
                if (cursor!!.moveToFirst()) {
                    result = cursor!!.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))

                }
            } catch (e: Exception) {
                println(e.message)
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {

            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }



    override fun onBackPressed() {
       // In full-screen mode, back first brings the action bar back, and only a second press sets
       // the result and finishes.
       if (this.supportActionBar != null && !this.supportActionBar!!.isShowing) {
            supportActionBar?.show()
        } else {
            setResult(RESULT_PDF_CLOSE)
            finish()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This does not return early; the checks below compare other ids, and the super call still
        // runs.
        if (item.itemId == android.R.id.home) {
            setResult(RESULT_PDF_CLOSE)
            finish()
        }

        if (item.itemId == R.id.action_print) {

            // Documents that needed a password are not printed.
            if (!setPass) {
                try {
                    // Content URIs are copied to print.pdf in the cache directory, overwriting any
                    // earlier copy; other URIs print the file built in loadPDF.
                    if (uri?.scheme == "content") fl = File(cacheDir, "print.pdf").also { f ->
                        contentResolver.openInputStream(uri!!)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
                    }
                    val printManager =
                        this.getSystemService(PRINT_SERVICE) as PrintManager
                    printManager.print(
                        "Document",
                        PDFDocAdapter(fl),
                        PrintAttributes.Builder().build()
                    )
                } catch (e: Exception) {
                    // Any failure while copying or starting the print job is only printed to
                    // standard output.
                    println(e.message)
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.txt_passdoccannotprint),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        if (item.itemId == R.id.action_full) {
            // Full screen only hides the action bar; back restores it.
            supportActionBar?.hide()
        }
        if (item.itemId == R.id.action_fav) {
            // Favorites can be added only when the absPath extra was supplied.
            absolutePath?.let { addToFavorite(it) }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Favorites are a JSON array of paths under "favorite" in the private "preferences" file.
     * Matching entries are removed before the path is appended, so it appears once, at the end:
     * adding "a" to ["a","b"] gives ["b","a"].
     */
    fun addToFavorite(path: String) {
        val sharedPreferences = getSharedPreferences("preferences", AppCompatActivity.MODE_PRIVATE)
        var build: SharedPreferences.Editor? = null

        val favorite = sharedPreferences?.getString("favorite", "")

        val gson = Gson()

        val favoriteList = ArrayList<String>()
        // Nothing stored yet (an empty string) parses to null, and the list then starts empty.
        val favList: MutableList<String> = gson.fromJson(
            favorite,
            favoriteList.javaClass
        ) ?: favoriteList

        //remove duplicate resource
        favList.removeAll { s -> s == path }
        // The path is appended after the removal, so a repeated favorite moves to the end instead
        // of being duplicated.
        favList.add(path)

        val upFavJson = gson.toJson(favList)

        Log.d(TAG, upFavJson)

        if (sharedPreferences != null) {
            build = sharedPreferences.edit()
        }
        if (build != null) {
            build.putString("favorite", upFavJson)
            // apply writes asynchronously; the toast below shows without waiting for the write.
            build.apply()
        }
        Toast.makeText(this, getString(R.string.txt_added_to_favorites), Toast.LENGTH_SHORT).show()
    }


    /**
     * Adds the print, full-screen and favorite actions handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pdf, menu)
        return true
    }
}
