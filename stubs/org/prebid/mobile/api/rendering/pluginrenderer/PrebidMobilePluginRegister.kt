// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.api.rendering.pluginrenderer

import org.prebid.mobile.configuration.AdUnitConfiguration

/** Renderers by name; Prebid asks for one when a bid names it as its preferred renderer. */
class PrebidMobilePluginRegister private constructor() {
    private val plugins = mutableMapOf<String, PrebidMobilePluginRenderer>()

    fun registerPlugin(renderer: PrebidMobilePluginRenderer) {
        plugins[renderer.getName()] = renderer
    }

    /** The renderer registered under [name] if it renders for [config]; null leaves the ad to Prebid's own renderer. */
    fun getPluginForPreferredRenderer(name: String, config: AdUnitConfiguration): PrebidMobilePluginRenderer? =
        plugins[name]?.takeIf { it.isSupportRenderingFor(config) }

    companion object {
        private val instance = PrebidMobilePluginRegister()

        @JvmStatic
        fun getInstance() = instance
    }
}
