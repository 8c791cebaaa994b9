/*
 * Shows a mixed list of PDFFile entries and native ads in a RecyclerView, choosing a view type for
 * each element from its runtime class. File rows pass clicks, throttled by one shared
 * CodeThrottle, to the CustomClickListener as positions. Ad rows host a TemplateView filled with
 * the ad. The backing list is changed in place: addAds and removeAd refresh the view, while addAll
 * and clear leave notifying to the caller.
 */
package org.lannoto.pdfreader.pdfviewer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.utils.PDFFile
import org.lannoto.pdfreader.pdfviewer.viewholders.PDFFileViewHolder
import org.lannoto.pdfreader.pdfviewer.viewholders.UnifiedNativeAdViewHolder

class PdfFilesAdapter(private val context: Context, private val list: MutableList<Any>, internal val clickListener: CustomClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all rows, so a click on any row blocks clicks on every row for 560 ms.
     */
    internal val codeThrottle = CodeThrottle()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_AD) UnifiedNativeAdViewHolder(
            inflater,
            parent
        ) else PDFFileViewHolder(inflater, parent)
    }

    override fun getItemViewType(position: Int): Int {
        // Elements of any other type get a file row, but onBindViewHolder binds nothing for them.
        return when (list[position]) {
            is PDFFile -> TYPE_ITEM
            is UnifiedNativeAd -> TYPE_AD
            else -> TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (list[position] is PDFFile) {
            val file = list[position] as PDFFile
            (holder as PDFFileViewHolder).bind(file)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    codeThrottle.throttle {
                        clickListener.onClick(position)
                    }
                }
            })
        }
        if (list[position] is UnifiedNativeAd) {
            val nativeAdViewHolder = holder as UnifiedNativeAdViewHolder
            nativeAdViewHolder.bind()
            val viewGroup = holder.itemView as ViewGroup
            val item = list[position] as UnifiedNativeAd
            val styles = NativeTemplateStyle.Builder().build()
            val template = viewGroup.findViewById<View>(R.id.ad_template)
            val templateView = template as TemplateView
            templateView.setStyles(styles)
            templateView.setNativeAd(item)
            // Clears the row and re-adds the template as its only child. This relies on the
            // template being a direct child, since a view that still has a parent cannot be added.
            viewGroup.removeAllViews()
            viewGroup.addView(templateView)

        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
    fun getItem(position: Int): Any? {
        return list[position]
    }
    fun addAll(newList: MutableList<Any>) {
        list.addAll(newList)
    }

    fun addAds(newList: List<UnifiedNativeAd>) {
        // Old ads are removed first so they never pile up, and the new ones go to the top. For
        // example, two ads and ten files give the ads positions 0 and 1.
        list.removeAll { it is UnifiedNativeAd }
        list.addAll(0,newList)
        notifyDataSetChanged()
    }
    fun removeAd() {
        list.removeAll { it is UnifiedNativeAd }
        notifyDataSetChanged()
    }
    fun clear() {
        list.clear()
    }
    companion object {
        private const val TAG = "VPDF"
        private const val TYPE_AD = 1
        private const val TYPE_ITEM = 0
    }
}
