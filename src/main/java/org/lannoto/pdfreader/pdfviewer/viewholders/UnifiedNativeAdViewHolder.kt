package org.lannoto.pdfreader.pdfviewer.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.lannoto.pdfreader.pdfviewer.R

/**
 * The native ad row atop the main list; PdfFilesAdapter puts the ad into its ad_template.
 */
class UnifiedNativeAdViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.item_ad, parent, false)) {

    fun bind() {
        itemView.visibility = View.VISIBLE
    }
}
