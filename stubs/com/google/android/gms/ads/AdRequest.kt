// Stand-in for the ad SDK (19.x API): no ad service is rebuilt, so every load fails with no fill.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        /** Tells the caller, a moment later as the service would, that no ad filled. */
        internal fun failLater(report: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                report(LoadAdError(ERROR_CODE_NO_FILL, "No ad service: no fill.", "com.google.android.gms.ads"))
            }
        }
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

abstract class AdListener {
    open fun onAdClosed() {}
    @Deprecated("Use onAdFailedToLoad(LoadAdError)")
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {
        @Suppress("DEPRECATION")
        onAdFailedToLoad(adError.code)
    }
    open fun onAdLeftApplication() {}
    open fun onAdOpened() {}
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
}

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
