package flipboard.model;

import java.util.List;

/** A page of a feed: its items. */
public class FeedItemStream {
    private List<FeedItem> stream;

    public List<FeedItem> getStream() {
        return stream;
    }
}
