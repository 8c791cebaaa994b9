/*
 * Feeds an existing PDF file to the Android print framework unchanged. onLayout reports a document
 * of unknown page count, and onWrite then copies the file's bytes into the destination descriptor
 * the framework supplies. The requested page ranges are ignored and all pages are reported as
 * written.
 */
package org.lannoto.pdfreader.pdfviewer.adapter

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.copyTo

class PDFDocAdapter(private val file: File) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // Respond to cancellation request
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Return print information to print framework
        val info = PrintDocumentInfo.Builder("File name")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()

        // Flags the layout as changed whenever the old and new attributes differ, including the
        // first call, when oldAttributes is null.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        var input: InputStream? = null
        var output: OutputStream? = null

        try {
            input = FileInputStream(file)
            output = FileOutputStream(destination.fileDescriptor)
            input.copyTo(output)

            // Cancellation is checked only after the full copy, so a cancelled job still writes
            // the whole file before reporting cancelled.
            if (cancellationSignal.isCanceled) {
                callback.onWriteCancelled()
            } else {
                // Reports every page as written, whatever pages were requested.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
            Log.e("PDFDocAdapter", "Error: ${e.localizedMessage}")
        } finally {
            input?.close()
            output?.close()
        }
    }
}
