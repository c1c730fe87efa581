package net.almenex.renderer

/** A lifecycle event of one creative, as reported to plugin event listeners. */
data class MNetAdEvent(
    val event: String,
    val adType: String,
    val adId: String,
    val assetTime: Long? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
