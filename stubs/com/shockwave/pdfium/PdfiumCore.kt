// Stand-in for PDFium (com.shockwave.pdfium): its native library is Android's and cannot load on
// the JVM. This one reads the document with PDFBox (pages, sizes, passwords, outline, links) and
// leaves rendered pages blank: a renderer is not rebuilt.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.util.Size
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode

class PdfiumCore(context: Context) {
    private val dpi = context.resources.displayMetrics.densityDpi

    fun newDocument(fd: ParcelFileDescriptor, password: String?): PdfDocument =
        newDocument(FileInputStream(fd.fileDescriptor).readBytes(), password)

    fun newDocument(data: ByteArray, password: String?): PdfDocument = try {
        PdfDocument(Loader.loadPDF(data, password ?: ""))
    } catch (e: InvalidPasswordException) {
        throw PdfPasswordException("Password required or incorrect password.")
    }

    fun closeDocument(doc: PdfDocument) = doc.document.close()

    fun getPageCount(doc: PdfDocument) = doc.document.numberOfPages

    private fun page(doc: PdfDocument, index: Int) = doc.document.getPage(index)

    /** Points to pixels at the screen's density; a page turned by 90 or 270 degrees swaps its sides. */
    fun getPageSize(doc: PdfDocument, index: Int): Size {
        val page = page(doc, index)
        val w = (page.cropBox.width * dpi / 72).toInt()
        val h = (page.cropBox.height * dpi / 72).toInt()
        return if (page.rotation % 180 == 0) Size(w, h) else Size(h, w)
    }

    /** Checks that the page exists; pages are looked up by index, so the index is its handle. */
    fun openPage(doc: PdfDocument, index: Int): Long {
        page(doc, index)
        return index.toLong()
    }

    /** Leaves the page blank (white): there is no renderer. */
    fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, index: Int, startX: Int, startY: Int,
                         sizeX: Int, sizeY: Int, annotations: Boolean) {
        bitmap.eraseColor(Color.WHITE)
    }

    fun getDocumentMeta(doc: PdfDocument): PdfDocument.Meta = doc.document.documentInformation.let {
        PdfDocument.Meta(it.title, it.author, it.subject, it.keywords, it.creator, it.producer)
    }

    fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> =
        bookmarks(doc, doc.document.documentCatalog.documentOutline)

    private fun bookmarks(doc: PdfDocument, node: PDOutlineNode?): List<PdfDocument.Bookmark> =
        node?.children()?.map {
            val dest = it.destination as? PDPageDestination
            PdfDocument.Bookmark(it.title, dest?.retrievePageNumber()?.toLong() ?: -1L, bookmarks(doc, it))
        } ?: emptyList()

    /** Link annotations of the page, in page coordinates (points, origin at the bottom left). */
    fun getPageLinks(doc: PdfDocument, index: Int): List<PdfDocument.Link> =
        page(doc, index).annotations.filterIsInstance<PDAnnotationLink>().map { link ->
            val r = link.rectangle
            val action = link.action
            val dest = (link.destination ?: (action as? PDActionGoTo)?.destination) as? PDPageDestination
            PdfDocument.Link(RectF(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY),
                dest?.retrievePageNumber()?.takeIf { it >= 0 }, (action as? PDActionURI)?.uri)
        }

    /** Maps a rectangle in page points onto the page drawn at (startX, startY) with the given size. */
    fun mapRectToDevice(doc: PdfDocument, index: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int,
                        rotate: Int, coords: RectF): RectF {
        val box = page(doc, index).cropBox
        val sx = sizeX / box.width
        val sy = sizeY / box.height
        fun x(px: Float) = startX + (px - box.lowerLeftX) * sx
        fun y(py: Float) = startY + (box.upperRightY - py) * sy
        return RectF(x(coords.left), y(coords.top), x(coords.right), y(coords.bottom))
    }
}
