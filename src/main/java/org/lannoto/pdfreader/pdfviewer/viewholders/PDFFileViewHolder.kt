/*
 * Inflates one list row from item_norm and writes a PDFFile's title and size into its two text
 * views whenever the row is bound.
 */
package org.lannoto.pdfreader.pdfviewer.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile

class PDFFileViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.item_norm, parent, false)) {

    /**
     * These views are looked up once, when the holder is built. They are nullable, so bind skips
     * any view the layout lacks.
     */
    private var mTitleView: TextView? = itemView.findViewById<TextView>(R.id.itemTitle)
    private var mSizeView: TextView? = itemView.findViewById<TextView>(R.id.itemSize)

    fun bind(pdfFile: PDFFile) {
        mTitleView?.text = pdfFile.title
        mSizeView?.text = pdfFile.size
    }

}
