package org.lannoto.pdfreader.pdfviewer.fragments

import org.lannoto.pdfreader.pdfviewer.model.MainViewModel

/**
 * The history tab: the files opened before, from prefs "preferences"/"historyList".
 */
class FragHistory : FragList() {
    override fun files(model: MainViewModel) = model.mLiveHistoryPdfFiles
}
