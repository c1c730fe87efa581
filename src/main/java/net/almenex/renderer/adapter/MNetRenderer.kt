package net.almenex.renderer.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.MNetAdEvent
import net.almenex.renderer.MNetSDK
import net.almenex.renderer.logging.MNetLogger

/**
 * Renders creatives in a WebView. HTML is loaded as it is; an adm containing `<VAST` becomes an HTML5
 * video page playing its first MediaFile. The creative reports its events through [BRIDGE].
 */
object MNetRenderer {
    private const val TAG = "MNetRenderer"

    /** Name of the JavaScript interface through which a creative posts its events. */
    const val BRIDGE = "MNetBridge"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ads = mutableMapOf<String, WebView>()
    private val mediaFile = Regex(
        """<MediaFile(?:\s[^>]*)?>\s*(?:<!\[CDATA\[)?\s*(.*?)\s*(?:]]>)?\s*</MediaFile>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /** Once the page has finished: loaded, displayed, and burl and view URLs fetched. Kept under adUnitCodeWithPid. */
    fun renderBanner(context: Context, request: RenderRequest, callbacks: MNetAdCallbacks): View {
        val webView = createWebView(context, request, callbacks) {
            callbacks.onAdDisplayed()
            fetch(listOf(request.burl) + request.loggingViewUrls)
        }
        val density = context.resources.displayMetrics.density
        webView.layoutParams = ViewGroup.LayoutParams(
            (request.size.first * density).toInt(),
            (request.size.second * density).toInt(),
        )
        request.adUnitCodeWithPid?.let { ads[it] = webView }
        return webView
    }

    fun releaseAd(key: String) {
        ads.remove(key)?.destroy()
    }

    /** Sends a renderror with these values to the OTA config's logUrl; without one, only logs. */
    fun reportAdLoadFailure(
        crid: String?,
        price: Double?,
        width: Int,
        height: Int,
        lineItemId: String?,
        errorMessage: String,
    ) {
        MNetLogger.e(TAG, "renderror: $errorMessage (crid=$crid)")
        val logUrl = MNetSDK.logUrl ?: return
        val query = listOf(
            "event" to "renderror", "crid" to crid, "price" to price, "width" to width,
            "height" to height, "lineItemId" to lineItemId, "errorMessage" to errorMessage,
        ).joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8") }
        fetch(listOf("$logUrl?$query"))
    }

    /** GETs each URL off the main thread; failures are only logged. */
    internal fun fetch(urls: List<String?>) {
        val targets = urls.filterNotNull()
        if (targets.isEmpty()) return
        Thread {
            for (url in targets) {
                try {
                    (URL(url).openConnection() as HttpURLConnection).run { responseCode; disconnect() }
                } catch (e: Exception) {
                    MNetLogger.e(TAG, "GET $url failed: $e")
                }
            }
        }.start()
    }

    /**
     * A WebView loading [request]'s creative: the first page finished calls onAdLoaded then [onLoaded]; a
     * tapped link is a click (click URLs fetched, link opened); a load error is onAdFailed.
     */
    internal fun createWebView(
        context: Context,
        request: RenderRequest,
        callbacks: MNetAdCallbacks,
        onLoaded: () -> Unit = {},
    ) = WebView(context).apply {
        settings.javaScriptEnabled = true
        addJavascriptInterface(CreativeBridge(callbacks), BRIDGE)
        webViewClient = object : WebViewClient() {
            private var loaded = false

            override fun onPageFinished(view: WebView, url: String?) {
                if (loaded) return
                loaded = true
                callbacks.onAdLoaded()
                onLoaded()
            }

            @Deprecated("Also called by the newer overload's default")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                callbacks.onAdClicked()
                fetch(request.loggingClickUrls)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }

            @Deprecated("Called for the main frame only")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                callbacks.onAdFailed(MNetAdError(MNetAdError.Code.RENDER_ERROR, description))
            }
        }
        loadDataWithBaseURL(null, page(request.adm), "text/html", "UTF-8", null)
    }

    private fun page(adm: String): String {
        if (!adm.contains("<VAST", ignoreCase = true)) return adm
        val media = mediaFile.find(adm)?.groupValues?.get(1).orEmpty()
        return """<body style="margin:0"><video src="$media" autoplay playsinline controls style="width:100%"></video><script>
var v = document.querySelector('video'), sent = {};
function post(e, once) { if (!(once && sent[e])) { sent[e] = 1; $BRIDGE.postEvent(e); } }
v.onplay = function () { post('play'); };
v.onpause = function () { if (!v.ended) post('pause'); };
v.ontimeupdate = function () {
  var done = v.currentTime / v.duration;
  if (done >= .25) post('adfirstquartile', 1);
  if (done >= .5) post('admidpoint', 1);
  if (done >= .75) post('adthirdquartile', 1);
};
v.onended = function () { post('adcomplete', 1); };
</script></body>"""
    }

    /** The creative's events, posted from its script, relayed on the main thread. */
    class CreativeBridge internal constructor(private val callbacks: MNetAdCallbacks) {
        @JavascriptInterface
        fun postEvent(name: String) {
            mainHandler.post {
                when (name) {
                    "play" -> callbacks.onVideoPlay()
                    "pause" -> callbacks.onVideoPause()
                    "adfirstquartile" -> callbacks.onVideoFirstQuartile()
                    "admidpoint" -> callbacks.onVideoMidpoint()
                    "adthirdquartile" -> callbacks.onVideoThirdQuartile()
                    "adcomplete" -> callbacks.onVideoComplete()
                    "close" -> callbacks.onAdClosed()
                    else -> callbacks.onAdEvent(MNetAdEvent(name, "", ""))
                }
            }
        }
    }
}
