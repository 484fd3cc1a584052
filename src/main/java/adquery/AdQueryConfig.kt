package adquery

import targeting.AdRequestOptions

/** What a feed ad slot accepts: its banner sizes, and whether promoted content may fill it. */
class AdQueryConfig(
  var allow300x250: Boolean = true,
  var allow300x600: Boolean = true,
  var allow360x470: Boolean = true,
  var allow1x1: Boolean = true,
  var enablePromotedContent: Boolean = false,
) : AdRequestOptions {
  fun requestOptions(): Boolean = enablePromotedContent

  override fun current(): Boolean = enablePromotedContent
}
