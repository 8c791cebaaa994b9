// Stand-in for the ad SDK (19.x API): a banner is a plain empty view whose loads always fail.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    /** No banner is ever drawn, so the size is not kept. */
    fun setAdSize(size: AdSize) {}

    /** It holds no banner, so it takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    fun loadAd(request: AdRequest) {
        AdRequest.failLater { adListener?.onAdFailedToLoad(it) }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The anchored banner's height, as the SDK picks it: 15% of the width in dp, 50 to 90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 15 / 100).coerceIn(50, 90))
    }
}
