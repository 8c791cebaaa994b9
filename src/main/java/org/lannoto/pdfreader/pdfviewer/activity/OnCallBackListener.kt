package org.lannoto.pdfreader.pdfviewer.activity

import org.lannoto.pdfreader.pdfviewer.utils.PDFFile

/**
 * Implemented by the activity that hosts the file lists; a tapped file is handed to it to open.
 */
interface OnCallBackListener {
    fun onOpenPDF(pdfFile: PDFFile)
}
