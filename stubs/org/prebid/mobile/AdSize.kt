// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile

data class AdSize(val width: Int, val height: Int)
