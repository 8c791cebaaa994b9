/*
 * Drops calls arriving within 560 ms of the last accepted one.
 */
package org.lannoto.pdfreader.pdfviewer.adapter

class CodeThrottle {

    /**
     * Seeded at construction, so early calls are dropped too.
     */
    private var lastTime = System.currentTimeMillis()

    fun throttle(code: () -> Unit) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastTime > MIN_INTERVAL) {
            lastTime = currentTime
            code()
        }
    }
    companion object {
        const val MIN_INTERVAL = 560
    }
}
