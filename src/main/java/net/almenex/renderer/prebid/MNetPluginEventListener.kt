package net.almenex.renderer.prebid

import net.almenex.renderer.MNetAdEvent
import org.prebid.mobile.api.rendering.pluginrenderer.PluginEventListener

/**
 * An event listener that Prebid can register on the plugin renderer, delivered via
 * [PrebidMobilePluginRenderer.registerEventListener].
 *
 * It reuses Prebid's own [PluginEventListener] type so Prebid's registry can
 * store it, and adds a single [onEvent] carrying our [MNetAdEvent] lifecycle.
 *
 * The renderer looks one of these up by `listenerKey` and calls [onEvent].
 *
 * @see MNetPluginRenderer.firePluginEvent
 */
interface MNetPluginEventListener : PluginEventListener {

    /**
     * Same string that MNetPluginRenderer.getName returns; change both together so the listener
     * and the renderer report one plugin name.
     */
    override fun getPluginRendererName(): String = "MediaNetRenderer"

    /**
     * A lifecycle [event] for the creative identified by `listenerKey`.
     */
    fun onEvent(event: MNetAdEvent)
}
