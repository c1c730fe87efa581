/*
 * Turns each MNetInterstitial listener callback into the matching call on the owning controller's
 * Prebid listener, one to one.
 */
package net.almenex.renderer.prebid

import net.almenex.renderer.MNetAdError
import net.almenex.renderer.standalone.MNetInterstitial
import org.prebid.mobile.api.exceptions.AdException

class MNetInterstitialListenerBridge(
    private val controller: MNetInterstitialController,
) : MNetInterstitial.Listener {

    override fun onAdLoaded() {
        controller.listener.onInterstitialReadyForDisplay()
    }

    override fun onAdDisplayed() {
        controller.listener.onInterstitialDisplayed()
    }

    override fun onAdClicked() {
        controller.listener.onInterstitialClicked()
    }

    override fun onAdDismissed() {
        controller.listener.onInterstitialClosed()
    }

    /**
     * Every render failure, even one that comes after loading, is reported as a load failure. A
     * null message becomes "render failure".
     */
    override fun onAdFailed(error: MNetAdError) {
        controller.listener.onInterstitialFailedToLoad(
            AdException("SDK internal error", error.message ?: "render failure"),
        )
    }
}
