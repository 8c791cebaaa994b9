/*
 * Holds three observable PDF lists (main, history, favourites) that start empty, so observers
 * never see null. The load methods replace a whole list, while addToHistory changes the history
 * list in place and then re-publishes it.
 */
package org.lannoto.pdfreader.pdfviewer.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import org.lannoto.pdfreader.pdfviewer.utils.PDFFile

class MainViewModel : ViewModel() {

    val mLiveMainPdfFiles = MutableLiveData<MutableList<PDFFile>>()
    val mLiveHistoryPdfFiles = MutableLiveData<MutableList<PDFFile>>()
    val mLiveFavPdfFiles = MutableLiveData<MutableList<PDFFile>>()

    init {
        mLiveMainPdfFiles.value = mutableListOf()
        mLiveHistoryPdfFiles.value = mutableListOf()
        mLiveFavPdfFiles.value = mutableListOf()
    }

    fun loadMain(pdfFiles: MutableList<PDFFile>) {
        mLiveMainPdfFiles.value = pdfFiles
    }

    fun loadHistory(pdfHistoryFiles: MutableList<PDFFile>) {
        mLiveHistoryPdfFiles.value = pdfHistoryFiles
    }

    fun loadFavorite(pdfFavoriteFiles: MutableList<PDFFile>) {
        mLiveFavPdfFiles.value = pdfFavoriteFiles
    }

    /**
     * Appends, then reverses the whole list, so the new file ends up first: [a, b] plus c gives
     * [a, b, c], which becomes [c, b, a].
     */
    fun addToHistory(pdfFile: PDFFile) {
        mLiveHistoryPdfFiles.value?.add(pdfFile)
        mLiveHistoryPdfFiles.value?.reverse()
        // Setting the same instance again is what tells observers; the in-place add and reverse
        // alone do not.
        mLiveHistoryPdfFiles.value = mLiveHistoryPdfFiles.value
    }

    companion object {
        private const val TAG = "VPDF"
    }
}
