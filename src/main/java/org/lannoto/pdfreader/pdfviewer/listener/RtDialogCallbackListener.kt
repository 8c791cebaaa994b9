/*
 * Callback contract for a rating dialog: submit a rating or defer.
 */
package org.lannoto.pdfreader.pdfviewer.listener

interface RtDialogCallbackListener {
    fun onRate(rating: Float, review: String)
    fun onLater()
}
