package net.almenex.renderer.adapter

/** One creative to render; [size] is width and height in dp. */
data class RenderRequest(
    val adm: String,
    val size: Pair<Int, Int>,
    val crid: String?,
    val eCPM: Double?,
    val adv: String?,
    val adUnitCode: String?,
    val burl: String?,
    val adUnitCodeWithPid: String? = null,
    val loggingViewUrls: List<String>,
    val loggingClickUrls: List<String>,
    val defaultEndCard: DefaultEndCardSpec? = null,
)
