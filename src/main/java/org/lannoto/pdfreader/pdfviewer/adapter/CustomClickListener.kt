/*
 * Receives the adapter position of a clicked file row from PdfFilesAdapter.
 */
package org.lannoto.pdfreader.pdfviewer.adapter

interface CustomClickListener {
    fun onClick(pos: Int)
}
