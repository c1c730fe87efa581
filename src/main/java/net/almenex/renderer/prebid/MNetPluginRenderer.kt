/*
 * Connects Prebid's plugin rendering to the SDK renderer. Either initialize variant registers this
 * object with Prebid's plugin registry and starts MNetSDK with a configuration built from cid and
 * otaBaseUrl. Until the SDK reports it is ready, isSupportRenderingFor declines, so Prebid uses
 * its default renderer. createBannerAdView turns the winning bid into a RenderRequest for
 * MNetRenderer.renderBanner and wraps Prebid's DisplayViewListener as SDK callbacks. Event
 * listeners live in a map keyed by listenerKey from registration until unregistration;
 * firePluginEvent reads that map, and unregistering also releases the ad rendered for that key.
 */
package net.almenex.renderer.prebid

import android.content.Context
import android.view.View
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitConfiguration
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.adapter.ServerLoggingParser
import net.almenex.renderer.logging.MNetLogger
import org.json.JSONObject
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.api.rendering.pluginrenderer.PluginEventListener
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import org.prebid.mobile.rendering.bidding.listeners.DisplayVideoListener
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener

/**
 * Prebid plugin renderer. Banner creatives whose adm contains `<VAST` are reported as
 * "video", all others as "banner"; both are rendered through [MNetRenderer.renderBanner].
 */
class MNetPluginRenderer(
    private val context: Context,
    private val cid: String,
    private val otaBaseUrl: String? = null,
) : PrebidMobilePluginRenderer {

    /**
     * Both initialize variants pass this application context to MNetSDK.initialize instead of the
     * context given to the constructor.
     */
    private val appContext = context.applicationContext

    /**
     * Plugin event listeners registered via [registerEventListener], keyed by the `listenerKey`
     * Prebid passes at registration.
     */
    private val eventListeners = mutableMapOf<String, PluginEventListener>()

    /** Dispatches a lifecycle [event] to the listener registered under [listenerKey], if any. */
    fun firePluginEvent(listenerKey: String, event: MNetAdEvent) {
        (eventListeners[listenerKey] as? MNetPluginEventListener)?.onEvent(event)
    }

    /** Wraps Prebid's [DisplayViewListener] for [listenerKey] into the SDK's [MNetAdCallbacks]. */
    private fun prebidCallbacksAdapter(
        displayViewListener: DisplayViewListener,
        listenerKey: String,
        format: String,
        adUnitCode: String,
    ): MNetAdCallbacks = MNetPluginAdCallbacks(
        this,
        listenerKey,
        format,
        adUnitCode,
        displayViewListener,
    )

    /**
     * Register this renderer with Prebid and initialize the SDK + OTA config.
     *
     * @param listener Optional listener notified of the SDK initialization result.
     */
    fun initialize(listener: MNetInitListener? = null) {
        // From here on Prebid can ask this renderer to render, even before the SDK is ready;
        // isSupportRenderingFor covers that gap.
        PrebidMobilePluginRegister.getInstance().registerPlugin(this)
        MNetLogger.i(TAG, "Registered with Prebid (cid=$cid)")

        val config = MNetInitConfiguration.builder(cid)
            .setOtaBaseUrl(otaBaseUrl)
            .build()
        // The listener is wrapped even when it is null; the delegate receives it as given.
        MNetSDK.initialize(appContext, config, MNetInitListenerDelegate(listener))
    }

    /**
     * Suspending variant: registers this renderer with Prebid and initializes the SDK + OTA config.
     */
    suspend fun initialize() = run {
        // Same steps as the callback variant, except that run yields the result of
        // MNetSDK.initialize as this function's return value.
        PrebidMobilePluginRegister.getInstance().registerPlugin(this)
        MNetLogger.i(TAG, "Registered with Prebid (cid=$cid)")

        val config = MNetInitConfiguration.builder(cid)
            .setOtaBaseUrl(otaBaseUrl)
            .build()
        MNetSDK.initialize(appContext, config)
    }

    // ==================================================================
    // PrebidMobilePluginRenderer — required interface methods
    // ==================================================================

    override fun getName(): String = "MediaNetRenderer"

    override fun getVersion(): String = "1.0.0"

    override fun getData(): JSONObject? = null

    /**
     * The kill switch is checked before readiness, so a killed SDK declines even when it is ready;
     * only a live, ready SDK returns true.
     */
    override fun isSupportRenderingFor(adUnitConfiguration: AdUnitConfiguration): Boolean {
        if (MNetSDK.isKilled()) {
            MNetLogger.i(TAG, "Kill switch is ON - declining to render")
            return false
        }
        if (!MNetSDK.isReady()) {
            MNetLogger.i(TAG, "SDK not ready (OTA pending or failed) - declining to render, Prebid will use default renderer")
            return false
        }
        return true
    }

    /**
     * Stores [pluginEventListener] under [listenerKey] so lifecycle events can be fired to it.
     */
    override fun registerEventListener(pluginEventListener: PluginEventListener, listenerKey: String) {
        // A second registration under the same key replaces the earlier listener.
        eventListeners[listenerKey] = pluginEventListener
    }

    /**
     * Removing a key that was never registered changes nothing in the map, but releaseAd is still
     * called for it.
     */
    override fun unregisterEventListener(listenerKey: String) {
        eventListeners.remove(listenerKey)
        // Release the ad rendered for this listener key.
        MNetRenderer.releaseAd(listenerKey)
    }

    override fun createBannerAdView(
        context: Context,
        displayViewListener: DisplayViewListener,
        displayVideoListener: DisplayVideoListener?,
        adUnitConfiguration: AdUnitConfiguration,
        bidResponse: BidResponse
    ): View {
        val winningBid = bidResponse.winningBid
        // A missing winning bid leaves adm null and leads to the failure path below.
        val adm = winningBid?.adm
        // Only the first seat bid's seat is used; it becomes adv on success and lineItemId on
        // failure.
        val seat = bidResponse.seatbids?.firstOrNull()?.seat
        if (!adm.isNullOrBlank()) {
            // The check is a case-insensitive substring match, so an adm such as an XML prolog
            // followed by "<vast version=...>" gives "video"; either type is still rendered as a
            // banner.
            val type = if (adm.contains("<VAST", ignoreCase = true)) "video" else "banner"
            // A null configId becomes "" for events and callbacks, while RenderRequest.adUnitCode
            // receives the raw, possibly null, value.
            val adUnitCode = adUnitConfiguration.configId ?: ""
            // The ad unit fingerprint must be non-null here; it keys events and callbacks and is
            // sent as adUnitCodeWithPid.
            val listenerKey = adUnitConfiguration.fingerprint!!
            // bidWon is fired before rendering starts.
            firePluginEvent(
                listenerKey,
                MNetAdEvent("bidWon", type, adUnitCode)
            )

            val urls = ServerLoggingParser.parse(winningBid?.jsonString)

            // A missing, zero or negative width or height falls back to 320 or 50 on its own; for
            // example, width 0 and height 250 give a size of (320, 250).
            val request = RenderRequest(
                adm = adm,
                size = Pair(winningBid?.width?.takeIf { it > 0 } ?: 320, winningBid?.height?.takeIf { it > 0 } ?: 50),
                crid = winningBid?.crid,
                eCPM = winningBid?.price,
                adv = seat,
                adUnitCode = adUnitConfiguration.configId,
                burl = winningBid?.burl,
                adUnitCodeWithPid = listenerKey,
                loggingViewUrls = urls.viewUrls,
                loggingClickUrls = urls.clickUrls,
            )
            // The adapter carries type and adUnitCode, so later SDK callbacks reach Prebid's
            // listener under the same listenerKey.
            return MNetRenderer.renderBanner(
                context,
                request,
                prebidCallbacksAdapter(displayViewListener, listenerKey, type, adUnitCode)
            )
        }
        // Empty adm — report the render failure directly.
        MNetRenderer.reportAdLoadFailure(
            crid = winningBid?.crid,
            price = winningBid?.price,
            width = winningBid?.width?.takeIf { it > 0 } ?: 320,
            height = winningBid?.height?.takeIf { it > 0 } ?: 50,
            lineItemId = seat,
            errorMessage = "adm is null or empty",
        )
        // Reached when adm is null, empty or only whitespace.
        MNetLogger.e(TAG, "Empty adm in bid response — fired renderror")
        displayViewListener.onAdFailed(
            AdException("Server error", "adm is null or empty")
        )
        // The interface requires a View, so an empty placeholder is returned after the failure has
        // been reported.
        return View(context)
    }

    override fun createInterstitialController(
        context: Context,
        interstitialControllerListener: InterstitialControllerListener,
        adUnitConfiguration: AdUnitConfiguration,
        bidResponse: BidResponse,
    ): PrebidMobileInterstitialControllerInterface {
        // The ad unit configuration and bid response are not passed on; the controller gets only
        // the context and Prebid's listener.
        return MNetInterstitialController(
            context,
            interstitialControllerListener,
        )
    }

    companion object {
        /**
         * Shared log tag for every message logged from this class.
         */
        private const val TAG = "MNetRenderer"
    }
}
