package app.feed

/** Something shown in a feed that stands for a feed item. */
interface FeedItemWrapper<T> {
  val feedItem: T
  val dateCreated: Long?
}
