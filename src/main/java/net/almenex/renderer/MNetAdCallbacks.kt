package net.almenex.renderer

/** What a rendered creative reports; every callback runs on the main thread. */
interface MNetAdCallbacks {
    fun onAdLoaded() {}
    fun onAdDisplayed() {}
    fun onAdFailed(error: MNetAdError) {}
    fun onAdClicked() {}
    fun onAdClosed() {}
    fun onVideoPlay() {}
    fun onVideoPause() {}
    fun onVideoComplete() {}
    fun onVideoFirstQuartile() {}
    fun onVideoMidpoint() {}
    fun onVideoThirdQuartile() {}

    /** Any other event that the creative reports. */
    fun onAdEvent(event: MNetAdEvent) {}
}
