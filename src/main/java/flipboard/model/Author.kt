package flipboard.model

/**
 * The author of a magazine (or of an item), as a contributor list shows them.
 */
class Author {
  var authorDisplayName: String? = null
  var userid: String? = null
  var authorImage: Image? = null
  var authorUsername: String? = null
}
