package flipboard.model;

public class FeedItemStream {
}
