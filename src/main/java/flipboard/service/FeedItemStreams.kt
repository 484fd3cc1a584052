package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import io.reactivex.rxjava3.core.Observable

/** Feeds that ads bring in. */
object FeedItemStreams {
  /** The items of the collection [id] that a promoted ad shows ([size] at most). */
  fun collection(id: String, lineItemId: String?, adIndex: Int?, filter: String?, lang: String?, stationId: String? = null, size: Int = 20): Observable<FeedItemStream> =
    FlipboardApp.instance.getApiClient().api().adCollection(id, lineItemId, adIndex, filter, lang, stationId, size)
}

object BrandSafetyService {
  /** The brand-safety keys of the ad's brand-safety id [id]. */
  fun fetchKeys(id: String): Observable<BrandSafetyKeys> = FlipboardApp.instance.getApiClient().api().brandSafetyKeys(id)
}
