// The README's example, no test: the Prebid host's part, printing what it hears.
package example

import android.app.Activity
import android.webkit.WebView
import java.io.File
import net.almenex.renderer.standalone.MNetInterstitial
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import org.prebid.mobile.configuration.AdUnitConfiguration
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import testsupport.HostListeners
import testsupport.field
import testsupport.initialized
import testsupport.until

@RunWith(RobolectricTestRunner::class)
class Example {
    /** Stands in for the page finishing, which Robolectric's WebView never does. */
    private fun finish(view: WebView?) = view?.let { shadowOf(it).webViewClient.onPageFinished(it, null) }

    @Test
    fun run() {
        // The stub server serves the OTA config and records each tracking request it receives.
        val server = StubServer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = HostListeners(print = true)
        // Serves the demo cid's OTA config from the stub server and waits until the host has heard
        // how setup ended.
        initialized(activity, server, host, "demo")

        // The bid JSON is read from the file whose path the bid system property names; configId
        // defaults to demo-unit.
        val json = File(System.getProperty("bid")).readText()
        val config = AdUnitConfiguration(System.getProperty("configId", "demo-unit"), "demo-fingerprint")
        // A null lookup means no plug-in renderer is registered for this config, so the run stops
        // there.
        val renderer = PrebidMobilePluginRegister.getInstance().getPluginForPreferredRenderer("MediaNetRenderer", config)
            ?: return println("No plug-in renderer: Prebid would draw the ad itself")
        renderer.registerEventListener(host, config.fingerprint!!)

        println("-- banner")
        // Finishing the banner's page by hand fires onAdLoaded, onAdDisplayed and the burl and
        // view fetches; the cast gives null when no WebView came back.
        finish(renderer.createBannerAdView(activity, host, null, config, BidResponse(json)) as? WebView)
        println("-- interstitial")
        val controller = renderer.createInterstitialController(activity, host, config, BidResponse(json))
        controller.loadAd(config, BidResponse(json))
        // Waits until the controller's private interstitial exists or the host has heard a
        // failure.
        until { controller.field<Any?>("interstitial") != null || host.heard.last().startsWith("onInterstitialFailed") }
        finish(controller.field<MNetInterstitial?>("interstitial")?.field("webView"))
        controller.show()
        // The half second gives the tracking fetches, which run on their own threads, time to
        // reach the stub server before its requests are printed.
        Thread.sleep(500)
        println("-- requests received")
        server.requests.forEach(::println)
        server.stop()
    }
}
