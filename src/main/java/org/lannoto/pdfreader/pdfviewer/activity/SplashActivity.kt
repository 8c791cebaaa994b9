/*
 * Shows a splash layout for one second and then hands over to MainActivity. onCreate posts a
 * delayed runnable on a Handler and onDestroy removes it. openActivity starts the main screen at
 * most once per instance and then finishes the splash.
 */
package org.lannoto.pdfreader.pdfviewer.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider

class SplashActivity: AppCompatActivity() {
    companion object {
        private const val TAG = "VPDF"

        /**
         * Delay in milliseconds before openActivity runs.
         */
        const val SPLASH_DELAY: Long = 1000
    }

    private var mOpening = false
    private var fromBack = false
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread here because the field is initialised along with the activity.
     */
    private var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Only logs the subscription flag. The result plays no part in navigation.
        Log.d(TAG, BillingProvider.hasSubscription().toString())

        mHandler.postDelayed({ openActivity() }, SPLASH_DELAY)

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        fromBack = true
    }

    override fun onResume() {
        super.onResume()
    }

    // Leaving the splash (Back) drops the pending hand-over, so the main screen does not open later.
    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }



    private fun openActivity() {
        // mOpening turns every call after the first into a no-op.
        if (!mOpening) {
            mOpening = true
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            startActivity(intent)
            // Finishing after startActivity removes the splash from the back stack, so pressing
            // Back in MainActivity does not return here.
            finish()
        }
    }


}
