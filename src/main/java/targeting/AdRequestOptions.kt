package targeting

/** What an ad request asks for beyond its sizes. */
interface AdRequestOptions {
  /** Whether promoted collections and promoted content may be served. */
  fun current(): Boolean
}
