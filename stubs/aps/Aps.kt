// Stand-in for Amazon Publisher Services (APS/TAM, not served): the called members of
// com.amazon.device.ads. A bid request is answered with the bid that the run or the test registered
// for one of its slots, and fails otherwise.
package com.amazon.device.ads

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class AdError(private val message: String) {
  fun getMessage(): String = message
}

/** A winning bid: the custom targeting it adds to the ad server request. */
class DTBAdResponse(private val customParams: Map<String, List<String>>) {
  fun getDefaultDisplayAdsRequestCustomParams(): Map<String, List<String>> = customParams
}

interface DTBAdCallback {
  fun onFailure(adError: AdError)
  fun onSuccess(adResponse: DTBAdResponse)
}

class DTBAdRequest {
  private var sizes = emptyList<DTBAdSize>()

  /** Custom targets sent with the bid request. */
  val customTargets = mutableMapOf<String, String>()

  fun putCustomTarget(key: String, value: String) {
    customTargets[key] = value
  }

  fun setSizes(vararg sizes: DTBAdSize) {
    this.sizes = sizes.toList()
  }

  fun loadAd(callback: DTBAdCallback) {
    val bid = synchronized(bids) { requests += this; sizes.firstNotNullOfOrNull { bids[it.slotUUID] } }
    if (bid != null) callback.onSuccess(DTBAdResponse(bid)) else callback.onFailure(AdError("No bid"))
  }

  companion object {
    private val bids = mutableMapOf<String, Map<String, List<String>>>()

    /** Every bid request sent, oldest first. */
    val requests = mutableListOf<DTBAdRequest>()

    /** Answers bid requests for [slotUUID] with [customParams]. */
    fun registerBid(slotUUID: String, customParams: Map<String, List<String>>) = synchronized(bids) { bids[slotUUID] = customParams }

    fun clearBids() = synchronized(bids) { bids.clear(); requests.clear() }
  }
}
