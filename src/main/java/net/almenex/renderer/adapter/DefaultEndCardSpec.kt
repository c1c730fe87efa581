package net.almenex.renderer.adapter

/** The end card shown when a video completes, from the bid's `ext.defaultendcard`. */
data class DefaultEndCardSpec(
    val adm: String?,
    val ctaText: String?,
    val ctaUrl: String?,
    val image: String?,
    val title: String?,
    val body: String?,
    val adomain: String?,
    val trackersAdComplete: List<String>,
)
