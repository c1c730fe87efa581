package net.almenex.renderer

/** What [MNetSDK.initialize] starts with: the customer id and, optionally, where its OTA config is served. */
class MNetInitConfiguration private constructor(val cid: String, val otaBaseUrl: String?) {

    class Builder(private val cid: String) {
        private var otaBaseUrl: String? = null

        fun setOtaBaseUrl(url: String?) = apply { otaBaseUrl = url }

        fun build() = MNetInitConfiguration(cid, otaBaseUrl)
    }

    companion object {
        @JvmStatic
        fun builder(cid: String) = Builder(cid)
    }
}
