// Part of the PDFium stand-in (see PdfiumCore.kt): an open document, read by PDFBox.
package com.shockwave.pdfium

import android.graphics.RectF
import java.io.IOException
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

class PdfDocument internal constructor(internal val document: PDDocument) {
    internal val renderer by lazy { PDFRenderer(document) }

    class Meta(val title: String?, val author: String?, val subject: String?, val keywords: String?,
               val creator: String?, val producer: String?)

    class Bookmark(val title: String?, val pageIdx: Long, val children: List<Bookmark>)

    class Link(val bounds: RectF, val destPageIdx: Int?, val uri: String?)
}

/** Thrown when a document needs a password and none, or a wrong one, was given. */
class PdfPasswordException(message: String?) : IOException(message)
