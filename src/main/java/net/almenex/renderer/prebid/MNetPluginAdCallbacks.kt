/*
 * Passes MNet renderer callbacks to a Prebid DisplayViewListener and, for some of them, also sends
 * an MNetAdEvent to the plugin renderer under listenerKey. Load, click and close go only to the
 * display listener, video progress only produces plugin events, and display and failure can do
 * both. Each event is tagged with this instance's adType and adId.
 */
package net.almenex.renderer.prebid

import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener

/**
 * Adapter from [MNetAdCallbacks] (MNet renderer) to Prebid's [DisplayViewListener]
 * that also reports ad and video events to the plugin renderer.
 */
class MNetPluginAdCallbacks(
    private val renderer: MNetPluginRenderer,
    private val listenerKey: String,
    private val adType: String,
    private val adId: String,
    private val displayListener: DisplayViewListener,
) : MNetAdCallbacks {

    /**
     * Timing and error fields stay null unless they are passed in.
     */
    private fun fireEvent(event: String, assetTime: Long? = null, errorCode: String? = null, errorMessage: String? = null) {
        renderer.firePluginEvent(listenerKey, MNetAdEvent(event, adType, adId, assetTime, errorCode, errorMessage))
    }

    override fun onAdLoaded() { displayListener.onAdLoaded() }

    override fun onAdDisplayed() {
        displayListener.onAdDisplayed()
        // Only banners report adRendered here, with an asset time of 0.
        if (adType == "banner") fireEvent("adRendered", 0L)
    }

    override fun onAdFailed(error: MNetAdError) {
        displayListener.onAdFailed(AdException("SDK internal error", error.message))
        // The error code's enum name becomes the event's errorCode string.
        fireEvent("adError", null, error.code.name, error.message)
    }

    override fun onAdClicked() { displayListener.onAdClicked() }
    override fun onAdClosed() { displayListener.onAdClosed() }

    override fun onVideoPlay() { fireEvent("play") }
    override fun onVideoPause() { fireEvent("pause") }
    override fun onVideoComplete() { fireEvent("adcomplete") }
    override fun onVideoFirstQuartile() { fireEvent("adfirstquartile") }
    override fun onVideoMidpoint() { fireEvent("admidpoint") }
    override fun onVideoThirdQuartile() { fireEvent("adthirdquartile") }

    override fun onAdEvent(event: MNetAdEvent) {
        // An incoming event keeps its name and other fields, but its adType and adId are replaced
        // with this instance's values.
        renderer.firePluginEvent(listenerKey, event.copy(adType = adType, adId = adId))
    }
}
