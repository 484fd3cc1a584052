package app.flip.ui

/**
 * What is being flipped: an item reflipped from the app, an image, a link, or content shared from
 * another app.
 */
sealed class ContentState {
  /** An item of the app being reflipped. */
  class Preview(val title: String?, val imageUrl: String?, val url: String, val author: String?) : ContentState()

  /** An image from the gallery or the camera, uploaded to [url]. */
  open class Image(val url: String) : ContentState()

  /** An image item being reflipped, with its text. */
  class ImageWithText(url: String, val text: String) : Image(url)

  /** An image shared from another app. */
  class SharedImage(url: String) : Image(url)

  /** Other media shared from another app. */
  class SharedMedia(url: String) : Image(url)

  /** A link to an article. */
  open class Link(val url: String, val title: String?) : ContentState()

  /** A share link of the app, unwrapped to the article it wraps. */
  class SharedLink(url: String) : Link(url, null)

  /** A page chosen in the in-app browser. */
  class Web(url: String) : Link(url, null)

  /** A plain link shared from another app. */
  class Url(val url: String) : ContentState()
}
