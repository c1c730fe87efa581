package net.almenex.renderer.adapter

import org.json.JSONException
import org.json.JSONObject

/** Reads a bid's logging URLs from its `ext.logging.view` and `ext.logging.click` arrays. */
object ServerLoggingParser {

    data class LoggingUrls(val viewUrls: List<String>, val clickUrls: List<String>)

    /** Never throws: null, blank or malformed JSON, or missing arrays, give empty lists. */
    fun parse(json: String?): LoggingUrls {
        val logging = try {
            json?.let { JSONObject(it).optJSONObject("ext")?.optJSONObject("logging") }
        } catch (e: JSONException) {
            null
        }
        return LoggingUrls(urls(logging, "view"), urls(logging, "click"))
    }

    private fun urls(logging: JSONObject?, key: String): List<String> {
        val array = logging?.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { (array.opt(it) as? String)?.takeIf { url -> url.isNotBlank() } }
    }
}
