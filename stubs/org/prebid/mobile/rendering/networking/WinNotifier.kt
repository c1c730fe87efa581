// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.rendering.networking

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class WinNotifier {
    /** GETs the winning bid's nurl, if any, off the main thread, then calls [listener] on the main thread. */
    fun notifyWin(bidResponse: BidResponse, listener: () -> Unit) {
        val nurl = bidResponse.winningBid?.nurl
        Thread {
            if (nurl != null) {
                try {
                    (URL(nurl).openConnection() as HttpURLConnection).run { responseCode; disconnect() }
                } catch (e: Exception) {
                    System.err.println("Win notice failed: $e")
                }
            }
            Handler(Looper.getMainLooper()).post(listener)
        }.start()
    }
}
