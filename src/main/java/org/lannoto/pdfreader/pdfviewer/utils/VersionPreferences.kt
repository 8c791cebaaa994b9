/*
 * A preference that writes a version label into the settings_vers TextView of its layout.
 */
package org.lannoto.pdfreader.pdfviewer.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import org.lannoto.pdfreader.pdfviewer.R

class VersionPreferences(context: Context, attrs: AttributeSet): Preference(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast throws if the bound layout lacks a TextView with this id.
        val verstv = holder.findViewById(R.id.settings_vers) as TextView
        // The version number is fixed here, not read from the package.
        verstv.text = context.resources.getString(R.string.ll_version) + " 1.11"
    }
}
