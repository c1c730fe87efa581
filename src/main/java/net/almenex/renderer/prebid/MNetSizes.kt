package net.almenex.renderer.prebid

import org.prebid.mobile.AdSize

/**
 * Common ad sizes for convenience. You can also use [AdSize] directly
 * for any custom dimensions.
 */
object MNetSizes {
    /** Banner (320x50) */
    @JvmField val BANNER_320x50 = AdSize(320, 50)

    /** Banner (300x50) */
    @JvmField val BANNER_300x50 = AdSize(300, 50)

    /** Medium rectangle / MREC (300x250) */
    @JvmField val MREC_300x250 = AdSize(300, 250)
}
