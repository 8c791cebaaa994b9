package org.lannoto.pdfreader.pdfviewer

import android.app.Application

import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.lannoto.pdfreader.pdfviewer.utils.AppOpenManager

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Every screen asks BillingProvider.hasSubscription(), which needs init first.
        BillingProvider.init(this)
        AppOpenManager(this)
    }

    companion object {
        /**
         * 1 while the all-files settings screen is open, so that coming back from it shows no
         * app-open ad; AppOpenManager resets it to 0.
         */
        @JvmField
        var allFilesPerm = 0

        /**
         * 1 while an interstitial is on screen, so that no app-open ad shows over it.
         */
        @JvmField
        var adInterstitialStatus = 0

        fun setAllFilesPerm(value: Int) {
            allFilesPerm = value
        }
    }
}
