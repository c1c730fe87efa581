/*
 * Passes init results on to an optional listener, and logs each setup failure.
 */
package net.almenex.renderer.prebid

import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.logging.MNetLogger

/**
 * Forwards init results to an optional [MNetInitListener], logging setup failures.
 */
class MNetInitListenerDelegate(
    private val listener: MNetInitListener?,
) : MNetInitListener {
    override fun onReady() {
        listener?.onReady()
    }

    override fun onSetupFailed(error: String) {
        // The failure is logged before it is passed on, so it is recorded even when no listener
        // was given.
        MNetLogger.e("MNetRenderer", "OTA init failed (plugin already registered): $error")
        listener?.onSetupFailed(error)
    }
}
