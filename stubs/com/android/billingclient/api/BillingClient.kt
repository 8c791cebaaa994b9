// Stand-in for the billing library (3.x API): a store that answers unpaid. It connects, lists the
// one subscription the app sells, holds no purchases and completes no purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** What the store holds: the app's listing and no purchases; test code may change either. */
object PlayStore {
    val purchases = mutableListOf<Purchase>()
    val products = mutableListOf(SkuDetails("subscription1", BillingClient.SkuType.SUBS, "$2.99", "P7D"))
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val sku: String, val purchaseState: Int, val purchaseToken: String, isAcknowledged: Boolean = false) {
    var isAcknowledged = isAcknowledged
        internal set

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class SkuDetails(val sku: String, val type: String, val price: String, val freeTrialPeriod: String)

class SkuDetailsParams private constructor(val type: String, val skusList: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.SUBS
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    /**
     * Always connects successfully, posting OK on the next main-looper turn. The real client binds
     * to the Play service and can report other codes or a disconnect.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED),
        if (isReady) PlayStore.purchases.toList() else null
    )

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post {
            val found = PlayStore.products.filter { it.type == params.type && it.sku in params.skusList }
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
        }
    }

    /** No payment can be made here: the flow ends with an error and no purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The real library opens the purchase screen; here every flow ends with ERROR and a null
        // list.
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.ERROR, "No store to pay."), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post {
            val purchase = PlayStore.purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
            purchase?.isAcknowledged = true
            listener.onAcknowledgePurchaseResponse(
                BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
            )
        }
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Does nothing. The real build() throws IllegalArgumentException unless
         * enablePendingPurchases() and a listener were given; this stub builds without them, and a
         * client without a listener reports no updates.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
