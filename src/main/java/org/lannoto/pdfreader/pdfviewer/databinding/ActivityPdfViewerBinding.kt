/*
 * Inflates activity_pdf_viewer and finds the reader's toolbar, PDF view, page label, page-number
 * field and ad container once, at construction; callers reach the layout only through inflate and
 * these fields.
 */
package org.lannoto.pdfreader.pdfviewer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.barteksc.pdfviewer.PDFView
import org.lannoto.pdfreader.pdfviewer.R

/**
 * View binding of activity_pdf_viewer, written by hand as no Gradle build generates it here.
 */
class ActivityPdfViewerBinding private constructor(val root: View) {
    val pdfViewToolbar: Toolbar = root.findViewById(R.id.pdfViewToolbar)
    val pdfViewer: PDFView = root.findViewById(R.id.pdfViewer)
    val pageLabel: TextView = root.findViewById(R.id.pageLabel)
    val curPage: EditText = root.findViewById(R.id.curPage)
    /**
     * Holds the banner: AdsTest expects it visible with an AdView child without a subscription,
     * and gone and empty with one.
     */
    val adsLayout: FrameLayout = root.findViewById(R.id.adsLayout)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPdfViewerBinding =
            ActivityPdfViewerBinding(inflater.inflate(R.layout.activity_pdf_viewer, null, false))
    }
}
