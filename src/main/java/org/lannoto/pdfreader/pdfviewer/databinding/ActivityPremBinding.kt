/*
 * Inflates activity_prem and finds the premium screen's toolbar, price text, start button and
 * progress bar once, at construction; inflate is the only way to build one.
 */
package org.lannoto.pdfreader.pdfviewer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.lannoto.pdfreader.pdfviewer.R

/**
 * View binding of activity_prem, written by hand as no Gradle build generates it here.
 */
class ActivityPremBinding private constructor(val root: View) {
    val premiumToolbar: Toolbar = root.findViewById(R.id.premiumToolbar)
    val premiumPrice: TextView = root.findViewById(R.id.premiumPrice)
    val premiumButtonStart: Button = root.findViewById(R.id.premiumButtonStart)
    val premiumProgressBar: ProgressBar = root.findViewById(R.id.premiumProgressBar)

    companion object {
        // Inflated without a parent, so the root's layout_ attributes give it no LayoutParams
        // until it is attached.
        fun inflate(inflater: LayoutInflater): ActivityPremBinding =
            ActivityPremBinding(inflater.inflate(R.layout.activity_prem, null, false))
    }
}
