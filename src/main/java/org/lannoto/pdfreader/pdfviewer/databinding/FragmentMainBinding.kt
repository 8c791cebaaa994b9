/*
 * Inflates fragment_main, a list and its empty-state view, and finds both once; unlike the
 * activity bindings it takes a parent and an attach flag.
 */
package org.lannoto.pdfreader.pdfviewer.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.lannoto.pdfreader.pdfviewer.R

/**
 * View binding of fragment_main, written by hand as no Gradle build generates it here.
 */
class FragmentMainBinding private constructor(val root: View) {
    val mainPDFRecyclerView: RecyclerView = root.findViewById(R.id.mainPDFRecyclerView)
    val emptyLinearLayout: LinearLayout = root.findViewById(R.id.emptyLinearLayout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMainBinding {
            // The parent only supplies LayoutParams here; attaching happens below, and a null
            // parent with attachToParent true adds the view nowhere.
            val root = inflater.inflate(R.layout.fragment_main, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentMainBinding(root)
        }
    }
}
