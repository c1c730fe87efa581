// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.api.rendering.pluginrenderer

interface PluginEventListener {
    fun getPluginRendererName(): String
}
