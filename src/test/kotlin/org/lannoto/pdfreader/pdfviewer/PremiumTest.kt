/*
 * Robolectric tests of the paid side of the app: the settings screen, the subscription offer in
 * PremActivity, and the subscription state kept by BillingProvider. They run the real activities
 * against the billing stub, whose PlayStore object holds the store's product list and purchases.
 * PlayStore and BillingProvider are reached statically, so their state is shared between tests.
 * premium() therefore refills the product list before it builds the activity, then idles the
 * looper so that the stub's posted connection and price query reach the screen. A "removeAd" local
 * broadcast connects the billing side to the offer screen, which closes when it receives one.
 */
package org.lannoto.pdfreader.pdfviewer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lannoto.pdfreader.pdfviewer.activity.PdfReaderActivity
import org.lannoto.pdfreader.pdfviewer.activity.PremActivity
import org.lannoto.pdfreader.pdfviewer.activity.SettingsActivity
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Set again in setUp before each test; the test PDFs are created in this folder.
     */
    private lateinit var storage: File
    /**
     * A getter rather than a stored value, so each use reaches the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        storage = Host.start()
    }

    /**
     * setup() runs the activity through create, start and resume. The cast fails with
     * ClassCastException if R.id.settingsLayout holds another kind of fragment.
     */
    private fun settings(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        val a = Host.show(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        return a to a.supportFragmentManager.findFragmentById(R.id.settingsLayout) as PreferenceFragmentCompat
    }

    @Test
    fun settingsSwitchesReachTheReaderAndTheLinksOpenPrivacyAndPremium() {
        val (a, fragment) = settings()
        assertTrue(a.supportActionBar!!.isShowing)
        // Asserts a literal version string, so a change to the version name also means a change
        // here.
        assertEquals("Version 1.11", fragment.listView.findViewById<TextView>(R.id.settings_vers).text.toString())
        fragment.findPreference<Preference>("settings_night_mode")!!.performClick()
        fragment.findPreference<Preference>("settings_scroll_horizontal")!!.performClick()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("settings_night_mode", false))

        // Calls onPreferenceTreeClick directly. Each nextStartedActivity takes the oldest intent
        // not yet read, so the two asserts must stay in this order.
        fragment.onPreferenceTreeClick(fragment.findPreference("preference_action_privacy"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        fragment.onPreferenceTreeClick(fragment.findPreference("preference_action_premium"))
        assertEquals(PremActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The reader opened here reads the two switches set above: horizontal scrolling makes
        // isSwipeVertical false, and night mode is set inside PDFView.
        val file = Host.pdf(File(storage, "night.pdf"))
        val reader = Host.show(Robolectric.buildActivity(PdfReaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get())
        val view = reader.findViewById<PDFView>(R.id.pdfViewer)
        // The document loads asynchronously, so the test polls until the one page is counted.
        Host.waitFor { view.pageCount == 1 }
        assertFalse(view.isSwipeVertical)
        // Reads PDFView's field by reflection, so renaming that field in the library breaks this
        // line.
        assertTrue(PDFView::class.java.getDeclaredField("nightMode").apply { isAccessible = true }.getBoolean(view))
    }

    @Test
    fun settingsOfferNoPremiumToASubscriber() {
        // Each settings() call builds a new activity. The premium link is therefore present before
        // the purchase and dropped after it, when the screen is built again.
        assertNotNull(settings().second.findPreference("preference_action_premium"))
        Host.buy()
        assertNull(settings().second.findPreference("preference_action_premium"))
    }

    /**
     * Replaces the whole store listing with the single subscription "subscription1". The price and
     * trial strings are given as the store would return them, for example "P1W" for one week.
     */
    private fun premium(price: String, trial: String): PremActivity {
        PlayStore.products.clear()
        PlayStore.products.add(SkuDetails("subscription1", BillingClient.SkuType.SUBS, price, trial))
        return Robolectric.buildActivity(PremActivity::class.java).setup().get().also { Host.idle() }
    }

    @Test
    fun premiumScreenShowsPriceAndTrialStartsThePurchaseAndClosesOnActivation() {
        val a = premium("$4.00", "P1W")
        assertEquals(a.getString(R.string.premium_title), a.supportActionBar!!.title)
        // "$4.00" is shown as "$4": a zero fraction is dropped.
        assertEquals("$4", a.findViewById<TextView>(R.id.premiumPrice).text.toString())
        val button = a.findViewById<Button>(R.id.premiumButtonStart)
        // The button text comes from the P1W trial (1 × 7 = 7 days) and the trimmed price.
        assertEquals(a.getString(R.string.btn_premium_button, "7", "$4"), button.text.toString())
        // The progress bar is hidden because the product details arrived during Host.idle() in
        // premium().
        assertEquals(View.GONE, a.findViewById<View>(R.id.premiumProgressBar).visibility)
        // The stub ends every billing flow with ERROR and no purchases, so the subscription stays
        // off and the screen stays open.
        button.performClick()
        Host.idle()
        assertFalse(BillingProvider.hasSubscription())
        assertFalse(a.isFinishing)
        // Sends the same action that BillingProvider broadcasts on a purchase (counted in the last
        // test). On receiving it the screen finishes and shows the activation toast.
        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent("removeAd"))
        Host.idle()
        assertTrue(a.isFinishing)
        assertEquals(a.getString(R.string.ll_premium_mode_activated), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun priceDropsAZeroFractionAndTrialDaysFollowThePeriod() {
        // Both decimal commas and a trailing currency sign are handled: "4,99 €" is kept as it is,
        // while "4,00 €" becomes "4 €".
        assertEquals("4,99 €", premium("4,99 €", "P3D").findViewById<TextView>(R.id.premiumPrice).text.toString())
        assertEquals("4 €", premium("4,00 €", "P3D").findViewById<TextView>(R.id.premiumPrice).text.toString())
        // A day count follows the period: P2W gives 2 × 7 = 14, and P7D and P1W both give 7. A
        // month period, P1M, gives 3 days.
        for ((period, days) in listOf("P3D" to "3", "P7D" to "7", "P1W" to "7", "P2W" to "14", "P1M" to "3")) {
            val a = premium("$1", period)
            assertEquals(a.getString(R.string.btn_premium_button, days, "$1"), a.findViewById<Button>(R.id.premiumButtonStart).text.toString())
        }
    }

    @Test
    @Config(qualifiers = "ru")
    fun russianTextTakesThePluralOfSevenDays() {
        // Under the ru qualifier the count picks its plural form: 7 takes one word form and 3
        // another. The expected text is in upper case.
        assertEquals("7 ДНЕЙ БЕСПЛАТНО, ЗАТЕМ $1", premium("$1", "P7D").findViewById<Button>(R.id.premiumButtonStart).text.toString())
        assertEquals("3 ДНЯ БЕСПЛАТНО, ЗАТЕМ $1", premium("$1", "P3D").findViewById<Button>(R.id.premiumButtonStart).text.toString())
    }

    @Test
    fun spinnerIsHiddenAtOnceWhenBillingIsUnavailable() {
        // Only create() is called and the looper is not idled, so the stub's posted connection has
        // not answered yet and the spinner is still shown.
        val waiting = Robolectric.buildActivity(PremActivity::class.java).create().get()
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.premiumProgressBar).visibility)
        // Called directly, this records an unavailable billing service in BillingProvider. An
        // activity created afterwards hides the spinner during create, without waiting.
        BillingProvider.onBillingSetupFinished(BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE))
        val a = Robolectric.buildActivity(PremActivity::class.java).create().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.premiumProgressBar).visibility)
    }

    @Test
    fun billingKeepsTheSubscriptionOnlyForAPurchasedSubscription() {
        // Counts "removeAd" broadcasts on the application's LocalBroadcastManager.
        var removeAd = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { removeAd++ }
        }, IntentFilter("removeAd"))
        // A PENDING purchase of the subscription, and a PURCHASED product with another sku, grant
        // nothing and send no broadcast.
        Host.buy(state = Purchase.PurchaseState.PENDING)
        Host.buy(sku = "other", state = Purchase.PurchaseState.PURCHASED)
        assertFalse(BillingProvider.hasSubscription())
        assertEquals(0, removeAd)
        // The default purchase is taken as a purchased subscription. It is acknowledged, saved as
        // "isapproved" in the "subscription" preferences, and broadcast exactly once.
        val bought = Host.buy()
        assertTrue(BillingProvider.hasSubscription())
        assertTrue(bought.isAcknowledged)
        assertTrue(app.getSharedPreferences("subscription", 0).getBoolean("isapproved", false))
        assertEquals(1, removeAd)
        // A cancelled update carrying a null list leaves an existing subscription in place.
        BillingProvider.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null)
        assertTrue(BillingProvider.hasSubscription())
    }
}
