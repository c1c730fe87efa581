package net.almenex.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * SDK start-up. With an OTA base URL, `<otaBaseUrl>/<cid>.json` (`{"killSwitch": <boolean>, "logUrl": "<url>"}`)
 * is fetched off the main thread, and the SDK is not ready until it has been fetched and parsed. Without
 * one, the SDK is ready at once with the kill switch off.
 */
object MNetSDK {
    @Volatile private var ready = false
    @Volatile private var killed = false
    private var generation = 0

    /** Where render errors are reported, as the OTA config gave it. */
    @Volatile var logUrl: String? = null
        private set

    fun isReady() = ready

    fun isKilled() = killed

    /** Starts over; [listener] hears the outcome on the main thread, unless a later call has started over again. */
    fun initialize(context: Context, config: MNetInitConfiguration, listener: MNetInitListener) {
        val current = ++generation
        ready = false
        killed = false
        logUrl = null
        val base = config.otaBaseUrl ?: run {
            ready = true
            listener.onReady()
            return
        }
        Thread {
            val outcome = runCatching {
                val connection = URL("$base/${config.cid}.json").openConnection() as HttpURLConnection
                try {
                    check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                    val json = JSONObject(connection.inputStream.bufferedReader().readText())
                    json.getBoolean("killSwitch") to json.optString("logUrl").ifEmpty { null }
                } finally {
                    connection.disconnect()
                }
            }
            Handler(Looper.getMainLooper()).post {
                if (current != generation) return@post
                outcome.onSuccess { (kill, log) ->
                    killed = kill
                    logUrl = log
                    ready = true
                    listener.onReady()
                }.onFailure { listener.onSetupFailed("OTA config for ${config.cid}: $it") }
            }
        }.start()
    }

    /** Waits for the same outcome: true when ready, false when setup failed. */
    suspend fun initialize(context: Context, config: MNetInitConfiguration): Boolean = suspendCoroutine { continuation ->
        initialize(context, config, object : MNetInitListener {
            override fun onReady() = continuation.resume(true)
            override fun onSetupFailed(error: String) = continuation.resume(false)
        })
    }
}
