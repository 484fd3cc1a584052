package feeds

/** How a custom feed orders its content: for the reader, or the newest first. */
enum class FeedFilterSet { personalized, age }
