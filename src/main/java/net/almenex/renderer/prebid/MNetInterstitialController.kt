/*
 * Connects a Prebid interstitial slot to MNetInterstitial. loadAd notifies the win through
 * WinNotifier, then, inside its callback, builds a RenderRequest from the winning bid and loads a
 * new MNetInterstitial. The controller holds the hosting Activity only weakly and keeps the
 * current interstitial in a mutable field that show() and destroy() read. Load results, and later
 * display, click and close events, reach the Prebid listener through
 * MNetInterstitialListenerBridge.
 */
package net.almenex.renderer.prebid

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference
import net.almenex.renderer.adapter.DefaultEndCardSpec
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.adapter.ServerLoggingParser
import net.almenex.renderer.logging.MNetLogger
import net.almenex.renderer.standalone.MNetInterstitial
import org.json.JSONObject
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import org.prebid.mobile.rendering.networking.WinNotifier

/**
 * Prebid plugin interstitial controller that delegates rendering to [MNetInterstitial].
 *
 * Lifecycle:
 *   loadAd -> WinNotifier -> MNetInterstitial.load()
 *   show() -> MNetInterstitial.show()
 *   dismissal -> listener.onInterstitialClosed()
 *   destroy() -> MNetInterstitial.destroy()
 */
class MNetInterstitialController(
    context: Context,
    val listener: InterstitialControllerListener,
) : PrebidMobileInterstitialControllerInterface {

    /**
     * The reference is weak so it does not keep the Activity alive. A context that is not an
     * Activity gives a reference that is null from the start.
     */
    private val activityRef = WeakReference(context as? Activity)
    /**
     * Set only inside the win callback and cleared by destroy(); each successful load replaces it.
     */
    private var interstitial: MNetInterstitial? = null

    override fun loadAd(
        adUnitConfiguration: AdUnitConfiguration,
        bidResponse: BidResponse,
    ) {
        // Checked before the win is notified, so that without an Activity the failure is reported
        // at once and WinNotifier is never called.
        val activity = activityRef.get() ?: run {
            MNetLogger.e("MNetInterstitialPluginController", "Context is not an Activity; interstitial requires one")
            listener.onInterstitialFailedToLoad(
                AdException("SDK internal error", "interstitial requires Activity context"),
            )
            return
        }

        WinNotifier().notifyWin(bidResponse) {
            val bid = bidResponse.winningBid
            val adm = bid?.adm
            // The first seat bid's seat serves as the line item id, both in the failure report and
            // as the request's adv. It is null when there are no seat bids.
            val lineItemId = bidResponse.seatbids?.firstOrNull()?.seat
            // Portrait default (320x480) when bid dimensions are missing or zero.
            val size = Pair(
                if (bid != null && bid.width > 0) bid.width else 320,
                if (bid != null && bid.height > 0) bid.height else 480,
            )

            // Null or whitespace-only markup stops the load. The renderer and the Prebid listener
            // both get the failure, and the report uses the fallback size (width 0, height 250
            // gives 320x250). Any existing interstitial is left untouched.
            if (adm.isNullOrBlank()) {
                MNetLogger.e("MNetInterstitialPluginController", "Empty adm after WinNotifier fetch")
                MNetRenderer.reportAdLoadFailure(
                    crid = bid?.crid,
                    price = bid?.price,
                    width = size.first,
                    height = size.second,
                    lineItemId = lineItemId,
                    errorMessage = "adm is null or empty",
                )
                listener.onInterstitialFailedToLoad(
                    AdException("Server error", "adm is null or empty"),
                )
                return@notifyWin
            }

            // Destroy the previous interstitial (if any) before creating a new one.
            interstitial?.destroy()

            // The view and click logging URLs are taken from the raw bid JSON.
            val parsedUrls = ServerLoggingParser.parse(bid?.jsonString)

            // Parse the bid's ext.defaultendcard section into end-card defaults.
            val defaultEndCard: DefaultEndCardSpec? = bid?.jsonString
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    try {
                        val root = JSONObject(raw)
                        val ext = root.optJSONObject("ext")
                        val dec = ext?.optJSONObject("defaultendcard")
                        if (dec == null) {
                            null
                        } else {
                            // A JSON null, a missing key and a blank string all count as absent;
                            // for example "title": "  " gives null.
                            fun opt(k: String): String? = if (dec.isNull(k)) null else dec.optString(k).takeIf { it.isNotBlank() }
                            // The domain is the first non-blank entry of the
                            // top-level bid.adomain array (OpenRTB standard).
                            val topAdomain = root.optJSONArray("adomain")
                                ?.let { arr ->
                                    (0 until arr.length()).firstNotNullOfOrNull { i ->
                                        if (arr.isNull(i)) null
                                        else arr.optString(i).takeIf { s -> s.isNotBlank() }
                                    }
                                }
                            // Collect the tracker URLs of the ad-complete event (type 4).
                            val adCompleteEvent = 4
                            // Trackers are read from ext.eventtrackers, not from defaultendcard.
                            // Entries are dropped if they are not objects, if their event is
                            // missing or other than 4, or if their url is blank.
                            val endCardTrackers = ext.optJSONArray("eventtrackers")
                                ?.let { arr ->
                                    (0 until arr.length()).mapNotNull { i ->
                                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                                        if (o.optInt("event", -1) != adCompleteEvent) return@mapNotNull null
                                        o.optString("url").takeIf { it.isNotBlank() }
                                    }
                                }
                                ?: emptyList()
                            val spec = DefaultEndCardSpec(
                                adm = opt("adm"),
                                ctaText = opt("cta_text"),
                                ctaUrl = opt("cta_url"),
                                image = opt("image"),
                                title = opt("title"),
                                body = opt("body"),
                                adomain = topAdomain,
                                trackersAdComplete = endCardTrackers,
                            )
                            // ctaText, adomain and trackers alone do not make an end card. If none
                            // of these five content fields is set, the section counts as absent.
                            if (spec.adm == null && spec.ctaUrl == null && spec.image == null && spec.title == null && spec.body == null) {
                                MNetLogger.d("DefaultEndCardParser", "bid.ext.defaultendcard present but empty — returning null")
                                null
                            } else {
                                spec
                            }
                        }
                    } catch (e: Exception) {
                        // A parse failure is logged and gives a null end card, so a malformed
                        // section does not stop the main adm from loading.
                        MNetLogger.e("DefaultEndCardParser", "Failed to parse bid.ext.defaultendcard: ${e.message}")
                        null
                    }
                }

            val request = RenderRequest(
                adm = adm,
                size = size,
                crid = bid?.crid,
                eCPM = bid?.price,
                adv = lineItemId,
                adUnitCode = adUnitConfiguration.configId,
                burl = bid?.burl,
                loggingViewUrls = parsedUrls.viewUrls,
                loggingClickUrls = parsedUrls.clickUrls,
                defaultEndCard = defaultEndCard,
            )

            // The new instance is stored before its listener is set and load() is called, so a
            // show() or destroy() made in the meantime reaches it.
            val controller = MNetInterstitial(activity)
            interstitial = controller
            // The bridge reads this controller's listener, so render callbacks reach the same
            // listener that gets the load failures above.
            controller.setListener(MNetInterstitialListenerBridge(this))
            controller.load(request)
        }
    }

    override fun show() {
        val controller = interstitial
        if (controller != null) {
            controller.show()
        } else {
            MNetLogger.d("MNetInterstitialPluginController", "show() before loadAd() — no-op")
        }
    }

    /**
     * Clearing the field turns a later show() into a logged no-op, and a second destroy() does
     * nothing.
     */
    override fun destroy() {
        interstitial?.destroy()
        interstitial = null
    }

}
