// Stand-in for the ad SDK (19.x API): no ad service is rebuilt, so an interstitial never loads.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        AdRequest.failLater { adListener?.onAdFailedToLoad(it) }
    }

    /** Shows nothing: there is never a loaded ad. */
    fun show() {}
}
