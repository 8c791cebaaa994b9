/*
 * Inflates activity_main and finds the toolbar, view pager and bottom navigation once, at
 * construction, so each field keeps the same view for the binding's life; inflate is the only way
 * to build one.
 */
package org.lannoto.pdfreader.pdfviewer.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.utils.CustomViewPager

/**
 * View binding of activity_main, written by hand as no Gradle build generates it here.
 */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val mainViewPager: CustomViewPager = root.findViewById(R.id.mainViewPager)
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottom_navigation)

    companion object {
        // With no parent, the root gets no LayoutParams from one, and the cast throws
        // ClassCastException if the layout's root is not a DrawerLayout.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
