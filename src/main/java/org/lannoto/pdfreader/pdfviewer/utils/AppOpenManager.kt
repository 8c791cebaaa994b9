/*
 * Shows an app-open ad when the process comes to the foreground. It tracks the current activity
 * through activity lifecycle callbacks and hears process starts through ProcessLifecycleOwner. A
 * loaded ad counts only while it is under four hours old. After an ad has been shown, at least
 * appOpenTimeout seconds must pass before another is offered. When showing is skipped, or an ad is
 * dismissed or fails to show, a new ad is fetched, so one is normally waiting for the next start.
 */
package org.lannoto.pdfreader.pdfviewer.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

import org.lannoto.pdfreader.pdfviewer.MainApplication
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.activity.MainActivity
import org.lannoto.pdfreader.pdfviewer.activity.PdfReaderActivity
import org.lannoto.pdfreader.pdfviewer.activity.SplashActivity
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider

@Suppress("DEPRECATION")
class AppOpenManager(myApplication: MainApplication) : Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private val mApplication: MainApplication
    private var appOpenAd: AppOpenAd? = null
    private var mLoadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    /**
     * Load time of the current ad, used for the four-hour freshness check.
     */
    private var mLoadTime: Long = 0
    /**
     * Time the last ad appeared; it starts at 0, so the first start always passes the cooldown.
     */
    private var mShownTime: Long = 0
    /**
     * Cooldown in seconds between shown ads.
     */
    private var appOpenTimeout = 29L
    /**
     * Set when an activity starts or resumes, and cleared when that same activity is destroyed.
     */
    private var curActivity: Activity? = null

    /**
     * Registering here means the manager sees activity and process events from construction on.
     */
    init {
        mApplication = myApplication
        mApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Shows only when no ad is on screen, a fresh ad exists, the activity is not the splash
     * screen, the interstitial status is 0 and there is no subscription; otherwise it just
     * fetches.
     */
    private fun showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable() && curActivity !is SplashActivity
            && MainApplication.adInterstitialStatus == 0 && !BillingProvider.hasSubscription()
        ) {
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    isShowingAd = false
                    fetchAd()
                }

                // An ad that failed to show is dropped like a shown one, and a new one is fetched.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    fetchAd()
                }
                override fun onAdShowedFullScreenContent() {
                    mShownTime = Date().time
                    isShowingAd = true
                }
            }
            // The non-null assertion holds because isAdAvailable has just checked appOpenAd.
            appOpenAd!!.show(curActivity, fullScreenContentCallback)
        } else {
            fetchAd()
        }
    }

    fun fetchAd() {
        // A fresh ad is already loaded, so no second request is made.
        if (isAdAvailable()) {
            return
        }
        mLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                mLoadTime = Date().time
            }

            // A failed load leaves appOpenAd null, so the next fetchAd call tries again.
            override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {}
        }
        AppOpenAd.load(mApplication, mApplication.applicationContext.getString(R.string.adOpen), adRequest, 1, mLoadCallback!!)
    }

    private val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    private fun wasTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // Example: with numHours 4, the limit is 3,600,000 × 4 = 14,400,000 ms since load.
        val dateDifference = Date().time - mLoadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    private fun timeToShowAppOpenAd(numSec: Long): Boolean {
        val showDifference = Date().time - mShownTime
        // With numSec 29, more than 29,000 ms must have passed since the last show.
        return showDifference > 1000 * numSec
    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null && wasTimeLessThanNHoursAgo(4)
    }

    /**
     * Runs on a process-wide start, meaning the app returning to the foreground, not on each
     * activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if ((curActivity is SplashActivity || curActivity is MainActivity || curActivity is PdfReaderActivity)
            && timeToShowAppOpenAd(appOpenTimeout) && MainApplication.allFilesPerm == 0
        ) {
            showAdIfAvailable()
        }
        // A value of 1 skips this one start and then resets, so the next start can show an ad
        // again.
        if (MainApplication.allFilesPerm == 1) {
            MainApplication.allFilesPerm = 0
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Only the current activity is cleared; an earlier one may be destroyed behind it.
        if (curActivity === activity) curActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        curActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {
        curActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}

    companion object {
        private const val TAG = "VPDF"
        /**
         * Kept in the companion object, so it is shared by every instance.
         */
        private var isShowingAd = false
    }
}
