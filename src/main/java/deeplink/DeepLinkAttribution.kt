package deeplink

/** Where the link that brought the user to the app came from, and what it pointed at. */
object DeepLinkAttribution {
  var navFrom: String? = null
    private set
  var sectionId: String? = null
    private set
  var url: String? = null
    private set
  var referUrl: String? = null
    private set

  fun setNavFrom(navFrom: String?) {
    this.navFrom = navFrom
  }

  fun setSectionId(sectionId: String?) {
    this.sectionId = sectionId
  }

  fun setUrl(url: String) {
    this.url = url
  }

  fun setReferUrl(referUrl: String?) {
    this.referUrl = referUrl
  }
}
