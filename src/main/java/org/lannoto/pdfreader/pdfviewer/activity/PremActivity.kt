/*
 * Shows the premium subscription screen. It asks BillingProvider for subscription details, writes
 * the price and a trial-length button label into the bound layout, and starts the subscription
 * flow when the button is tapped. A local broadcast with action "removeAd" shows a confirmation
 * toast and closes the screen. The progress bar is hidden straight away when billing is disabled,
 * and otherwise when an OK response arrives.
 */
package org.lannoto.pdfreader.pdfviewer.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsResponseListener
import org.lannoto.pdfreader.pdfviewer.R
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.lannoto.pdfreader.pdfviewer.databinding.ActivityPremBinding

class PremActivity: AppCompatActivity() {


    companion object {
        private const val TAG = "VPDF"
    }

    private lateinit var binding: ActivityPremBinding

    /**
     * Receives the local "removeAd" broadcast registered in onCreate. Any matching broadcast shows
     * the toast and finishes the screen, and the intent's extras are never read.
     */
    var removeAdReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(applicationContext, getString(R.string.ll_premium_mode_activated), Toast.LENGTH_SHORT).show()
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be set before anything touches it, including the billing callback below
        // that writes into its views.
        binding = ActivityPremBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.premiumToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)


        binding.premiumButtonStart.setOnClickListener {
            BillingProvider.startSubscription(this)
        }

        // Otherwise the spinner stays visible until the OK branch of the callback hides it.
        if (!BillingProvider.billingEnabled) {
            binding.premiumProgressBar.visibility = View.GONE
        }


        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(removeAdReceiver, IntentFilter("removeAd"))

        // Only the OK and ERROR response codes are handled. For any other code the spinner is left
        // as it is and nothing is logged.
        BillingProvider.getSubscriptions(SkuDetailsResponseListener { billingResult, skuDetails ->

            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    binding.premiumProgressBar.visibility = View.GONE
                    skuDetails?.let {
                        // Each entry overwrites the same price and button views, so when several
                        // entries are returned the last one is what stays shown.
                        for (skuDetail in skuDetails) {
                            val price = skuDetail.price

                            // Strips a zero fraction in either separator style. For example,
                            // "$4.00" becomes "$4" and "4,00 €" becomes "4 €", while "4.99" is
                            // unchanged.
                            val priceLine = price.replace(",00", "").replace(".00", "")
                            binding.premiumPrice.text = priceLine

                            val freeTrialPeriod = skuDetail.freeTrialPeriod
                            // Maps the ISO 8601 trial period to a day count: P7D and P1W give 7
                            // and P2W gives 14. Anything else, including P3D, an empty string or
                            // null, ends as 3.
                            var freeTrialPeriodDays =
                                if (freeTrialPeriod == "P3D") "3" else "3"
                            freeTrialPeriodDays =
                                if (freeTrialPeriod == "P7D") "7" else freeTrialPeriodDays
                            freeTrialPeriodDays =
                                if (freeTrialPeriod == "P1W") "7" else freeTrialPeriodDays
                            freeTrialPeriodDays =
                                if (freeTrialPeriod == "P2W") "14" else freeTrialPeriodDays


                            // The format string receives the day count first and then the cleaned
                            // price.
                            var buttonText =
                                getString(R.string.btn_premium_button, freeTrialPeriodDays, priceLine)
                            // For a 7-day trial one word form in the label is swapped for another.
                            // Only an exact uppercase match is replaced.
                            if (freeTrialPeriodDays == "7") {
                                buttonText = buttonText.replace("ДНЯ", "ДНЕЙ")
                            }

                            binding.premiumButtonStart.text = buttonText

                        }
                    }

                }
                BillingClient.BillingResponseCode.ERROR -> {
                    Log.d(TAG, "error subscription")
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
