package testsupport

import android.content.Context
import android.os.Looper
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetInitListener
import net.almenex.renderer.prebid.MNetPluginEventListener
import net.almenex.renderer.prebid.MNetPluginRenderer
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The host's listeners: records, and with [print] prints, each callback and plugin event. */
class HostListeners(private val print: Boolean = false) :
    MNetInitListener, DisplayViewListener, InterstitialControllerListener, MNetPluginEventListener {
    val heard = mutableListOf<String>()
    val events = mutableListOf<MNetAdEvent>()

    private fun hear(what: String) {
        heard += what
        if (print) println(what)
    }

    override fun onReady() = hear("onReady")
    override fun onSetupFailed(error: String) = hear("onSetupFailed $error")
    override fun onAdLoaded() = hear("onAdLoaded")
    override fun onAdDisplayed() = hear("onAdDisplayed")
    override fun onAdFailed(exception: AdException) = hear("onAdFailed ${exception.message}")
    override fun onAdClicked() = hear("onAdClicked")
    override fun onAdClosed() = hear("onAdClosed")
    override fun onInterstitialReadyForDisplay() = hear("onInterstitialReadyForDisplay")
    override fun onInterstitialClicked() = hear("onInterstitialClicked")
    override fun onInterstitialFailedToLoad(exception: AdException) = hear("onInterstitialFailedToLoad ${exception.message}")
    override fun onInterstitialDisplayed() = hear("onInterstitialDisplayed")
    override fun onInterstitialClosed() = hear("onInterstitialClosed")

    override fun onEvent(event: MNetAdEvent) {
        events += event
        if (print) println("plugin event $event")
    }
}

/** A renderer for [cid], whose OTA config [server] serves, initialized: [host] has heard the outcome. */
fun initialized(context: Context, server: StubServer, host: HostListeners, cid: String = "cid") =
    MNetPluginRenderer(context, cid, server.url).apply {
        server.serve("/$cid.json", """{"killSwitch": false, "logUrl": "${server.url}/log"}""")
        initialize(host)
        until { host.heard.isNotEmpty() }
    }

/** Runs the main looper until [condition] holds; fails after five seconds. */
fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A private field, read as Prebid's own code can't: the WebView that a device would draw. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
