/*
 * Drives the Prebid plug-in renderer end to end under Robolectric, with OTA config and tracking
 * URLs served by a local StubServer. The tests call the WebView client and the JavaScript bridge
 * by hand, then check what the host's listeners heard and which requests reached the server.
 * Background fetches and main-thread posts are awaited with until, which pumps the main looper.
 * The interstitial's WebView and request are read from private fields by reflection.
 */
package net.almenex.renderer.prebid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.adapter.DefaultEndCardSpec
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest
import net.almenex.renderer.adapter.ServerLoggingParser
import net.almenex.renderer.standalone.MNetInterstitial
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer
import testsupport.HostListeners
import testsupport.field
import testsupport.initialized
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class MNetPluginRendererTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val server = StubServer()
    private val host = HostListeners()
    private val config = AdUnitConfiguration("unit-1", "fp-1")

    /** Initialized and ready, with [host] registered under the ad unit's fingerprint, and onReady forgotten. */
    private val renderer by lazy { initialized(app, server, host).apply { registerEventListener(host, "fp-1"); host.heard.clear() } }

    @After
    fun stop() = server.stop()

    /**
     * Builds a one-bid response for seat-1 at price 1.5 with crid cr-1, and with nurl, burl and
     * ext on the stub server. A null adm is interpolated as the word null, which is JSON null.
     * size lets a test drop h, and ext defaults to view and click logging URLs.
     */
    private fun bid(
        adm: String?,
        size: String = """"w": 300, "h": 250""",
        ext: String = """{"logging": {"view": ["${server.url}/view"], "click": ["${server.url}/click"]}}""",
    ) = BidResponse(
        """{"seatbid": [{"seat": "seat-1", "bid": [{"price": 1.5, "crid": "cr-1", $size, "adm": ${adm?.let { JSONObject.quote(it) }},
        "nurl": "${server.url}/nurl", "burl": "${server.url}/burl", "ext": $ext}]}]}""",
    )

    private fun render(adm: String?, size: String = """"w": 300, "h": 250""") =
        renderer.createBannerAdView(app, host, null, config, bid(adm, size))

    /** Loads [response]; returns the controller once its interstitial exists. */
    private fun load(response: BidResponse) = renderer.createInterstitialController(activity, host, config, response).apply {
        loadAd(config, response)
        // Polls the controller's private interstitial field, pumping the main looper, until
        // loading has created it.
        until { field<MNetInterstitial?>("interstitial") != null }
    }

    private fun PrebidMobileInterstitialControllerInterface.interstitial() = field<MNetInterstitial>("interstitial")

    private fun PrebidMobileInterstitialControllerInterface.webView() = interstitial().field<WebView>("webView")

    private fun PrebidMobileInterstitialControllerInterface.endCard() = interstitial().field<RenderRequest>("request").defaultEndCard

    @Test
    fun initializeRegistersWithPrebidAndReportsReady() {
        // Uses its own initialized call rather than the lazy renderer, so heard still holds
        // onReady.
        val renderer = initialized(app, server, host)
        assertEquals(listOf("onReady"), host.heard)
        assertSame(renderer, PrebidMobilePluginRegister.getInstance().getPluginForPreferredRenderer("MediaNetRenderer", config))
    }

    @Test
    fun missingConfigFailsSetupAndIsLoggedWithoutListener() {
        // Nothing is served for unknown, so the test expects the OTA fetch to fail and setup to
        // report failure to the listener.
        MNetPluginRenderer(app, "unknown", server.url).initialize(host)
        until { host.heard.isNotEmpty() }
        assertTrue(host.heard.single().startsWith("onSetupFailed"))

        ShadowLog.clear()
        // With a null listener, the failure is expected to show only under the MNetRenderer log
        // tag.
        MNetPluginRenderer(app, "unknown", server.url).initialize(null)
        until { ShadowLog.getLogsForTag("MNetRenderer").any { "OTA init failed" in it.msg } }
    }

    @Test
    fun suspendingInitializeReturnsTrueOnceReady() {
        server.serve("/cid.json", """{"killSwitch": false}""")
        var result: Boolean? = null
        // Starts the suspending initialize with no dispatcher; its continuation resumes when the
        // listener is called on the main thread, which until keeps pumping.
        suspend { MNetPluginRenderer(app, "cid", server.url).initialize() }
            .startCoroutine(Continuation(EmptyCoroutineContext) { result = it.getOrThrow() })
        until { result != null }
        assertEquals(true, result)
    }

    @Test
    fun rendersOnlyWhenReadyWithKillSwitchOff() {
        server.serve("/killed.json", """{"killSwitch": true}""")
        server.serve("/live.json", """{"killSwitch": false}""")
        // garbled has no killSwitch, so it is expected to fail setup and, like killed, not to
        // become the preferred renderer.
        server.serve("/garbled.json", """{"logUrl": "x"}""")
        for ((cid, renders) in listOf("killed" to false, "garbled" to false, "live" to true)) {
            host.heard.clear()
            val renderer = MNetPluginRenderer(app, cid, server.url)
            renderer.initialize(host)
            // Checked right after initialize, before the config fetch can have finished, so
            // rendering must not yet be supported.
            assertFalse(renderer.isSupportRenderingFor(config))
            until { host.heard.isNotEmpty() }
            assertEquals(cid, renders, PrebidMobilePluginRegister.getInstance().getPluginForPreferredRenderer("MediaNetRenderer", config) === renderer)
        }
    }

    @Test
    fun bannerIsDrawnAndTracked() {
        val adm = "<a href='https://brand.example'>Buy</a>"
        // With no h given, the expected size is 300 by 50; creating the view already reports
        // bidWon to the plug-in event listener.
        val view = render(adm, """"w": 300""") as WebView
        assertEquals(adm, shadowOf(view).lastLoadDataWithBaseURL.data)
        assertEquals(300 to 50, view.layoutParams.width to view.layoutParams.height)
        assertEquals(listOf(MNetAdEvent("bidWon", "banner", "unit-1")), host.events)

        shadowOf(view).webViewClient.onPageFinished(view, null)
        assertEquals(listOf("onAdLoaded", "onAdDisplayed"), host.heard)
        assertEquals(MNetAdEvent("adRendered", "banner", "unit-1", 0L), host.events.last())
        until { server.requests.containsAll(listOf("/burl", "/view")) }

        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://brand.example")
        assertEquals("onAdClicked", host.heard.last())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        until { "/click" in server.requests }
    }

    @Test
    fun videoPlaysItsMediaFileAndRelaysCreativeEvents() {
        val vast = "<VAST><MediaFiles><MediaFile type='video/mp4'><![CDATA[ https://cdn.example/ad.mp4 ]]></MediaFile></MediaFiles></VAST>"
        val view = render(vast) as WebView
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("<video src=\"https://cdn.example/ad.mp4\""))
        shadowOf(view).webViewClient.onPageFinished(view, null)

        val bridge = shadowOf(view).getJavascriptInterface(MNetRenderer.BRIDGE) as MNetRenderer.CreativeBridge
        // close maps to onAdClosed and so is absent from events, while skip, having no callback of
        // its own, reaches onAdEvent.
        listOf("play", "adfirstquartile", "adcomplete", "close", "skip").forEach(bridge::postEvent)
        // postEvent posts each relay to the main handler, so the looper must be idled before
        // anything is heard.
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION")
        shadowOf(view).webViewClient.onReceivedError(view, -2, "host lookup", null)

        // With a VAST adm, events carry adType video, and the load error adds an adError with code
        // RENDER_ERROR and the description as its message.
        assertEquals(
            listOf("bidWon", "play", "adfirstquartile", "adcomplete", "skip").map { MNetAdEvent(it, "video", "unit-1") } +
                MNetAdEvent("adError", "video", "unit-1", null, "RENDER_ERROR", "host lookup"),
            host.events,
        )
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdClosed", "onAdFailed host lookup"), host.heard)
    }

    @Test
    fun missingAdmReportsRenderErrorAndFails() {
        // Without an adm no WebView is returned; the failure is heard, but no plug-in event is
        // sent.
        assertFalse(render(null, """"w": 300""") is WebView)
        assertEquals(listOf("onAdFailed adm is null or empty"), host.heard)
        assertTrue(host.events.isEmpty())
        until { server.requests.any { it.startsWith("/log") } }
        // The query follows reportAdLoadFailure's order: price 1.5, width 300, the default height
        // 50, seat-1 as lineItemId, and URLEncoder turning each space in the message into +.
        assertEquals(
            "/log?event=renderror&crid=cr-1&price=1.5&width=300&height=50&lineItemId=seat-1&errorMessage=adm+is+null+or+empty",
            server.requests.single { it.startsWith("/log") },
        )
    }

    @Test
    fun unregisterSilencesListenerAndReleasesAd() {
        val view = render("<p>ad</p>") as WebView
        renderer.unregisterEventListener("fp-1")
        assertTrue(shadowOf(view).wasDestroyCalled())
        shadowOf(view).webViewClient.onPageFinished(view, null)
        assertEquals(listOf(MNetAdEvent("bidWon", "banner", "unit-1")), host.events)
    }

    @Test
    fun loggingUrlsKeepOnlyStringsAndNeverThrow() {
        // A blank string, a number and a JSON null are all dropped, leaving only v.
        val urls = ServerLoggingParser.parse("""{"ext": {"logging": {"view": ["v", " ", 3, null], "click": ["c"]}}}""")
        assertEquals(ServerLoggingParser.LoggingUrls(listOf("v"), listOf("c")), urls)
        for (json in listOf(null, "", "not json", "{}")) assertEquals(emptyList<String>(), ServerLoggingParser.parse(json).viewUrls)
    }

    @Test
    fun interstitialLoadsShowsClicksAndCloses() {
        val controller = load(bid("<a href='https://brand.example'>Buy</a>"))
        // Checked straight after load, so the nurl request is expected to have arrived by the time
        // the interstitial exists.
        assertTrue("/nurl" in server.requests)
        val webView = controller.webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertEquals(listOf("onInterstitialReadyForDisplay"), host.heard)

        controller.show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        until { server.requests.containsAll(listOf("/burl", "/view")) }

        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://brand.example")
        // Back dismisses the dialog, and its dismiss listener runs from a posted message, so the
        // looper is idled before onInterstitialClosed is checked.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(
            listOf("onInterstitialReadyForDisplay", "onInterstitialDisplayed", "onInterstitialClicked", "onInterstitialClosed"),
            host.heard,
        )
    }

    @Test
    fun videoCompletionShowsDefaultEndCard() {
        // The ext string closes ext early, so adomain lands on the bid itself. Only the event 4
        // tracker is expected among the end card's completion trackers, and the empty adomain
        // entry is expected to be dropped.
        val ext = """{"defaultendcard": {"title": "Brand Title", "image": "https://cdn.example/i.png",
            "cta_url": "https://brand.example"}, "eventtrackers": [{"event": 4, "url": "${server.url}/complete"},
            {"event": 1, "url": "${server.url}/other"}]}, "adomain": ["", "brand.example"]"""
        val controller = load(bid("<VAST><MediaFile>https://cdn.example/v.mp4</MediaFile></VAST>", ext = ext))
        val webView = controller.webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        controller.show()

        (shadowOf(webView).getJavascriptInterface(MNetRenderer.BRIDGE) as MNetRenderer.CreativeBridge).postEvent("adcomplete")
        // adcomplete runs showEndCard, which fetches the completion trackers and loads the card
        // page into the same WebView.
        until { "/complete" in server.requests }
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(page, "<h2>Brand Title</h2>" in page && "brand.example" in page)
        // The card page finishing adds nothing to heard, since the client reports only the first
        // page that finishes.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertEquals(listOf("onInterstitialReadyForDisplay", "onInterstitialDisplayed"), host.heard)
        assertFalse("/other" in server.requests)
    }

    @Test
    fun endCardParsingDropsEmptySections() {
        assertNull(load(bid("<p>ad</p>", ext = """{"defaultendcard": {"cta_text": "Go"}}""")).endCard())
        // A blank body and a null image are expected to become null, leaving only the title and no
        // trackers.
        assertEquals(
            DefaultEndCardSpec(null, null, null, null, "T", null, null, emptyList()),
            load(bid("<p>ad</p>", ext = """{"defaultendcard": {"title": "T", "body": " ", "image": null}}""")).endCard(),
        )
    }

    @Test
    fun interstitialFailuresReachFailedToLoad() {
        // An application context is rejected before loading, since the interstitial needs an
        // Activity.
        renderer.createInterstitialController(app, host, config, bid("<p>ad</p>")).loadAd(config, bid("<p>ad</p>"))
        assertEquals("onInterstitialFailedToLoad interstitial requires Activity context", host.heard.removeAt(0))

        renderer.createInterstitialController(activity, host, config, bid(null)).loadAd(config, bid(null))
        until { server.requests.any { it.startsWith("/log?event=renderror&crid=cr-1&price=1.5&width=300&height=250") } }
        assertEquals("onInterstitialFailedToLoad adm is null or empty", host.heard.removeAt(0))
        // Across both failed loads, exactly one nurl request is expected at the server.
        assertEquals(1, server.requests.count { it == "/nurl" })

        val webView = load(bid("<p>ad</p>")).webView()
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "host lookup", null)
        assertEquals(listOf("onInterstitialFailedToLoad host lookup"), host.heard)
    }

    @Test
    fun destroyClosesDialogAndLaterShowDoesNothing() {
        val controller = load(bid("<p>ad</p>"))
        controller.show()
        val dialog = ShadowDialog.getLatestDialog()
        // destroy dismisses the dialog and drops the WebView, so the later show returns at once
        // and opens no new dialog.
        controller.destroy()
        assertFalse(dialog.isShowing)
        controller.show()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(1, host.heard.count { it == "onInterstitialDisplayed" })
    }
}
