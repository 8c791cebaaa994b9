package org.lannoto.pdfreader.pdfviewer.fragments

import org.lannoto.pdfreader.pdfviewer.model.MainViewModel

/**
 * The favourites tab: the files added from the reader, from prefs "preferences"/"favorite".
 */
class FragFavorite : FragList() {
    override fun files(model: MainViewModel) = model.mLiveFavPdfFiles
}
