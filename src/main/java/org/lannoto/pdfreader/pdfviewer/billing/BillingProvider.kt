/*
 * Keeps one app-wide Google Play Billing connection for a single subscription product and caches
 * whether the user holds it. `init` must run first, since every other method uses its lateinit
 * fields. Once the connection succeeds, owned subscriptions are queried and passed to
 * `processingPurchase`, which is also where new purchases land via `onPurchasesUpdated`. That
 * method stores the result under one flag in the "subscription" preferences, which
 * `hasSubscription` reads. It also broadcasts "removeAd" and acknowledges new purchases.
 * `getSubscriptions` and `startSubscription` look up the product's details, and the latter opens
 * the purchase screen.
 */
package org.lannoto.pdfreader.pdfviewer.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

object BillingProvider : PurchasesUpdatedListener, BillingClientStateListener {
    private const val HAS_SUBSCR = "hassub"
    private const val IS_APPROVED = "isapproved"
    private const val SUBSCRIPTION_ID = "subscription1"

    private const val TAG = "VPDF"

    /**
     * Starts true and is only cleared when setup reports BILLING_UNAVAILABLE; nothing here sets it
     * back to true.
     */
    var billingEnabled = true

    /**
     * These lateinit fields are assigned in `init`, so calling any other member before `init`
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var mPreferences: SharedPreferences

    private lateinit var mContext: Context

    /**
     * The plain context is kept for local broadcasts, while the client is built on the application
     * context. Calling `init` again replaces the client and starts a new connection.
     */
    fun init(context: Context) {
        mContext = context
        mPreferences = context.getSharedPreferences("subscription", Context.MODE_PRIVATE)

        billingClient = BillingClient
                .newBuilder(context.applicationContext)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        connectToPlayBillingService()

    }

    /**
     * Returns true when a connection attempt was started and false when the client is already
     * ready. The outcome arrives later in `onBillingSetupFinished`.
     */
    private fun connectToPlayBillingService(): Boolean {
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Reads only the cached flag, without contacting Play, so it is false until a processing pass
     * has written true.
     */
    fun hasSubscription(): Boolean {
        return mPreferences.getBoolean(HAS_SUBSCR, false)
    }


    /**
     * Counts only purchases of SUBSCRIPTION_ID in PURCHASED state. A pending purchase, or an empty
     * list, leaves the flag false, which overwrites an earlier true.
     */
    private fun processingPurchase(purchases: List<Purchase>) {
        var hasSubscription = false
        for (purchase in purchases) {
            if (purchase.sku == SUBSCRIPTION_ID && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                hasSubscription = true
                // The "removeAd" broadcast is sent once for each matching purchase, whether it is
                // already acknowledged or not.
                val removeAdIntent = Intent("removeAd")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(removeAdIntent)
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                if (!purchase.isAcknowledged) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, object : AcknowledgePurchaseResponseListener {
                        // The response arrives asynchronously, so its write to HAS_SUBSCR normally
                        // lands after the write below. A failed acknowledgement therefore leaves
                        // the flag false even though the loop found the purchase.
                        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "acknowledge - false")
                                mPreferences.edit().putBoolean(HAS_SUBSCR, false).apply()
                            } else {
                                mPreferences.edit().putBoolean(IS_APPROVED, true).apply()
                                Log.d(TAG, "acknowledge - true")
                            }
                        }
                    })
                }
            }
        }
        // The flag is written once after the loop, so it reflects the whole list rather than the
        // last purchase seen.
        mPreferences.edit().putBoolean(HAS_SUBSCR, hasSubscription).apply()
    }

    /**
     * Only an OK result with a non-null list is processed. Any other code leaves the stored flag
     * unchanged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processingPurchase(purchases)
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
        }
    }


    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Re-reading owned subscriptions at every successful connection keeps the cached flag
            // in step with what Play reports.
            val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (result.purchasesList != null) {
                result.purchasesList?.let {
                    processingPurchase(it)
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            billingEnabled = false
        }
    }

    override fun onBillingServiceDisconnected() {

    }

    /**
     * The lookup is asynchronous, and its result goes to the caller's listener. A null listener
     * throws NullPointerException at the `!!`.
     */
    fun getSubscriptions(listener: SkuDetailsResponseListener?) {
        val skusList = ArrayList<String>()
        skusList.add(SUBSCRIPTION_ID)
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skusList).build()
        billingClient.querySkuDetailsAsync(params, listener!!)
    }

    /**
     * Fetches the product's details first, because a billing flow needs them. The purchase result
     * comes back through `onPurchasesUpdated`, not here.
     */
    fun startSubscription(activity: Activity) {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(arrayListOf(SUBSCRIPTION_ID))
                .setType(BillingClient.SkuType.SUBS)
                .build()
        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "sku error!")
                } else {
                    if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {

                        // One flow is launched for each returned details entry.
                        for (skuDetails in skuDetailsList) {
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()
                            billingClient.launchBillingFlow(activity, billingFlowParams)
                        }

                    }
                }
            }
        })
    }

}
