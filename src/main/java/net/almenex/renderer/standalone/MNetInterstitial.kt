/*
 * Wraps a WebView made by MNetRenderer.createWebView and relays its renderer callbacks to a host
 * Listener. load must come before show, because show returns at once while no WebView exists, and
 * destroy clears it so later shows do nothing too. Unlike a banner, displayed and its burl and
 * view tracking happen in show, not when the page finishes. A close reaches the listener only
 * through the dialog's dismiss listener.
 */
package net.almenex.renderer.standalone

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import net.almenex.renderer.MNetAdCallbacks
import net.almenex.renderer.MNetAdError
import net.almenex.renderer.adapter.DefaultEndCardSpec
import net.almenex.renderer.adapter.MNetRenderer
import net.almenex.renderer.adapter.RenderRequest

/**
 * A full-screen ad: [load] renders the creative as a banner is rendered, [show] puts it in a full-screen
 * dialog. When a video completes, the request's default end card takes its place.
 */
class MNetInterstitial(private val activity: Activity) {

    interface Listener {
        fun onAdLoaded()
        fun onAdDisplayed()
        fun onAdClicked()
        fun onAdDismissed()
        fun onAdFailed(error: MNetAdError)
    }

    /**
     * Null until setListener is called; until then each event is dropped.
     */
    private var listener: Listener? = null
    private var request: RenderRequest? = null
    private var webView: WebView? = null
    private var dialog: Dialog? = null

    private val callbacks = object : MNetAdCallbacks {
        override fun onAdLoaded() { listener?.onAdLoaded() }
        override fun onAdFailed(error: MNetAdError) { listener?.onAdFailed(error) }
        override fun onAdClicked() { listener?.onAdClicked() }
        // A creative's close only dismisses the dialog; onAdDismissed then comes from the dismiss
        // listener set in show.
        override fun onAdClosed() { dialog?.dismiss() }
        override fun onVideoComplete() { showEndCard() }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun load(request: RenderRequest) {
        this.request = request
        webView = MNetRenderer.createWebView(activity, request, callbacks)
    }

    fun show() {
        val view = webView ?: return
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(view)
            setOnDismissListener { listener?.onAdDismissed() }
            show()
        }
        listener?.onAdDisplayed()
        // fetch drops nulls, so a missing burl or request is skipped.
        MNetRenderer.fetch(listOf(request?.burl) + request?.loggingViewUrls.orEmpty())
    }

    fun destroy() {
        dialog?.dismiss()
        dialog = null
        webView?.destroy()
        webView = null
    }

    private fun showEndCard() {
        val card = request?.defaultEndCard ?: return
        MNetRenderer.fetch(card.trackersAdComplete)
        // The card replaces the creative in the same WebView, whose client has already seen its
        // first page finish, so the card's load reports no second onAdLoaded; a card's own adm is
        // used as given, else a page is built from its fields.
        webView?.loadDataWithBaseURL(null, card.adm ?: endCardPage(card), "text/html", "UTF-8", null)
    }

    private fun endCardPage(card: DefaultEndCardSpec) = buildString {
        append("<html><body style=\"text-align:center\">")
        card.image?.let { append("<img src=\"$it\" style=\"max-width:100%\">") }
        card.title?.let { append("<h2>$it</h2>") }
        card.body?.let { append("<p>$it</p>") }
        card.adomain?.let { append("<p>$it</p>") }
        card.ctaUrl?.let { append("<a href=\"$it\">${card.ctaText ?: it}</a>") }
        append("</body></html>")
    }
}
