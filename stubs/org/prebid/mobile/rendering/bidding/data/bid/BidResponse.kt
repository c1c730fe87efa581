// Stand-in for the Prebid Mobile SDK, the host (see README).
package org.prebid.mobile.rendering.bidding.data.bid

import org.json.JSONObject

/** An OpenRTB bid response; the winning bid is the one with the highest price. */
class BidResponse(json: String) {
    val seatbids: List<Seatbid> = JSONObject(json).optJSONArray("seatbid")?.let { arr ->
        (0 until arr.length()).map { Seatbid(arr.getJSONObject(it)) }
    } ?: emptyList()

    val winningBid: Bid? = seatbids.flatMap { it.bids }.maxByOrNull { it.price }
}

class Seatbid(json: JSONObject) {
    val seat: String? = json.optString("seat").ifEmpty { null }
    val bids: List<Bid> = json.optJSONArray("bid")?.let { arr ->
        (0 until arr.length()).map { Bid(arr.getJSONObject(it)) }
    } ?: emptyList()
}

class Bid(json: JSONObject) {
    val jsonString: String = json.toString()
    val adm: String? = json.str("adm")
    val crid: String? = json.str("crid")
    val burl: String? = json.str("burl")
    val nurl: String? = json.str("nurl")
    val price: Double = json.optDouble("price", 0.0)
    val width: Int = json.optInt("w")
    val height: Int = json.optInt("h")

    private fun JSONObject.str(key: String) = if (isNull(key)) null else getString(key)
}
