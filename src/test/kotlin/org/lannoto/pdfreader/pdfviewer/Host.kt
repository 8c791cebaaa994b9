package org.lannoto.pdfreader.pdfviewer

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import org.apache.pdfbox.pdmodel.PDDocument
import org.lannoto.pdfreader.pdfviewer.adapter.CodeThrottle
import org.lannoto.pdfreader.pdfviewer.billing.BillingProvider
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** The host's part that Robolectric leaves out: emulated external storage and the manifest's lifecycle provider. */
object Host {
    fun start(): File {
        val storage = ShadowEnvironment.addExternalDir("emulated")
        PlayStore.purchases.clear()
        BillingProvider.billingEnabled = true
        storage.deleteRecursively()
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java,
            "${RuntimeEnvironment.getApplication().packageName}.lifecycle-process")
        return Environment.getExternalStorageDirectory()
    }

    /** Test code alone puts purchases in the store: here one, then billing reads the store again. */
    fun buy(sku: String = "subscription1", state: Int = Purchase.PurchaseState.PURCHASED): Purchase {
        val purchase = Purchase(sku, state, "token-$sku-$state")
        PlayStore.purchases.add(purchase)
        BillingProvider.init(RuntimeEnvironment.getApplication())
        idle()
        return purchase
    }

    /** Writes a PDF of letter-sized pages, "page N" in 24 pt on each, protected by a user password when one is given. */
    fun pdf(file: File, pages: Int = 1, password: String? = null): File {
        file.parentFile.mkdirs()
        PDDocument().use { doc ->
            repeat(pages) { n ->
                val page = PDPage(PDRectangle.LETTER).also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("page ${n + 1}")
                    it.endText()
                }
            }
            password?.let { doc.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            doc.save(file)
        }
        return file
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lays the activity's window out on a 1080x1920 screen, as a device's first frame does. */
    fun <T : Activity> show(activity: T): T {
        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        idle()
        return activity
    }

    /** Waits for work on background threads (the document's decoding) to reach the main thread. */
    fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Taps a row of a list, past the adapter's click throttle. */
    fun tap(list: RecyclerView, position: Int) {
        Thread.sleep(CodeThrottle.MIN_INTERVAL + 50L) // the throttle reads the wall clock
        idle() // the list lays out its rows again after a resume
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }
}
