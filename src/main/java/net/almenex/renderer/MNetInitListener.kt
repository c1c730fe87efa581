package net.almenex.renderer

/** Told how [MNetSDK.initialize] ended. */
interface MNetInitListener {
    fun onReady()
    fun onSetupFailed(error: String)
}
