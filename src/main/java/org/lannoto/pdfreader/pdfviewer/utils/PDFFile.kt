/*
 * One PDF entry: title, absolute path, size text and content Uri.
 */
package org.lannoto.pdfreader.pdfviewer.utils

import android.net.Uri

data class PDFFile(
    var title: String,
    var absPath: String,
    var size : String,
    var uri: Uri
)
