package org.lannoto.pdfreader.pdfviewer

import android.os.Environment
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The host's part that Robolectric leaves out: emulated external storage and the manifest's lifecycle provider. */
object Host {
    fun start(): File {
        val storage = ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java,
            "${RuntimeEnvironment.getApplication().packageName}.lifecycle-process")
        return Environment.getExternalStorageDirectory()
    }
}
