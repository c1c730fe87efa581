// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.api.rendering

import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

interface PrebidMobileInterstitialControllerInterface {
    fun loadAd(adUnitConfiguration: AdUnitConfiguration, bidResponse: BidResponse)
    fun show()
    fun destroy()
}
