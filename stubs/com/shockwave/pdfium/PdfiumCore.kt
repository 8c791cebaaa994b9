// Stand-in for PDFium (com.shockwave.pdfium): its native library is Android's and cannot load on
// the JVM. This one hands on to PDFBox: it reads the document (pages, sizes, passwords, outline,
// links) and renders its pages.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.util.Size
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter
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

    /**
     * A PDFBox document is not thread-safe, and the viewer renders on its own thread while the main
     * thread asks the same document for sizes and links: each call holds the document.
     */
    private inline fun <T> locked(doc: PdfDocument, block: PDDocument.() -> T): T = synchronized(doc) { doc.document.block() }

    fun closeDocument(doc: PdfDocument) = locked(doc) { close() }

    fun getPageCount(doc: PdfDocument) = locked(doc) { numberOfPages }

    /** The page's sides in points as it is shown: a page turned by 90 or 270 degrees swaps them. */
    private fun PDPage.shown(): Pair<Float, Float> =
        if (rotation % 180 == 0) cropBox.width to cropBox.height else cropBox.height to cropBox.width

    /** Points to pixels at the screen's density. */
    fun getPageSize(doc: PdfDocument, index: Int): Size = locked(doc) {
        val (w, h) = getPage(index).shown()
        Size((w * dpi / 72).toInt(), (h * dpi / 72).toInt())
    }

    /** Checks that the page exists; pages are looked up by index, so the index is its handle. */
    fun openPage(doc: PdfDocument, index: Int): Long {
        locked(doc) { getPage(index) }
        return index.toLong()
    }

    /**
     * Renders a part of the page into the bitmap: the whole page drawn sizeX by sizeY pixels, its
     * top left corner at (startX, startY) of the bitmap, on white.
     */
    fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, index: Int, startX: Int, startY: Int,
                         sizeX: Int, sizeY: Int, annotations: Boolean) {
        val w = bitmap.width
        val h = bitmap.height
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.background = Color.WHITE
        graphics.clearRect(0, 0, w, h)
        graphics.translate(startX, startY)
        locked(doc) {
            val (width, height) = getPage(index).shown()
            doc.renderer.annotationsFilter = AnnotationFilter { annotations }
            doc.renderer.renderPageToGraphics(index, graphics, sizeX / width, sizeY / height)
        }
        graphics.dispose()
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    fun getDocumentMeta(doc: PdfDocument): PdfDocument.Meta = locked(doc) {
        documentInformation.let { PdfDocument.Meta(it.title, it.author, it.subject, it.keywords, it.creator, it.producer) }
    }

    fun getTableOfContents(doc: PdfDocument): List<PdfDocument.Bookmark> = locked(doc) {
        bookmarks(doc, documentCatalog.documentOutline)
    }

    private fun bookmarks(doc: PdfDocument, node: PDOutlineNode?): List<PdfDocument.Bookmark> =
        node?.children()?.map {
            val dest = it.destination as? PDPageDestination
            PdfDocument.Bookmark(it.title, dest?.retrievePageNumber()?.toLong() ?: -1L, bookmarks(doc, it))
        } ?: emptyList()

    /** Link annotations of the page, in page coordinates (points, origin at the bottom left). */
    fun getPageLinks(doc: PdfDocument, index: Int): List<PdfDocument.Link> = locked(doc) {
        getPage(index).annotations.filterIsInstance<PDAnnotationLink>().map { link ->
            val r = link.rectangle
            val action = link.action
            val dest = (link.destination ?: (action as? PDActionGoTo)?.destination) as? PDPageDestination
            PdfDocument.Link(RectF(r.lowerLeftX, r.upperRightY, r.upperRightX, r.lowerLeftY),
                dest?.retrievePageNumber()?.takeIf { it >= 0 }, (action as? PDActionURI)?.uri)
        }
    }

    /** Maps a rectangle in page points onto the page drawn at (startX, startY) with the given size. */
    fun mapRectToDevice(doc: PdfDocument, index: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int,
                        rotate: Int, coords: RectF): RectF {
        val box = locked(doc) { getPage(index).cropBox }
        val sx = sizeX / box.width
        val sy = sizeY / box.height
        fun x(px: Float) = startX + (px - box.lowerLeftX) * sx
        fun y(py: Float) = startY + (box.upperRightY - py) * sy
        return RectF(x(coords.left), y(coords.top), x(coords.right), y(coords.bottom))
    }
}
