package flipboard.model;

import java.util.List;

/** A page of a feed's items, and the key of the next page (none at the end of the feed). */
public class FeedItemStream {
    private List<FeedItem> stream;
    private String pageKey;

    public List<FeedItem> getStream() {
        return stream;
    }

    public String getPageKey() {
        return pageKey;
    }
}
