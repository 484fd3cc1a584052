package flipboard.model;

import flipboard.service.Section;

import java.util.List;

/** A page of a feed's items, the key of the next page (none at the end of the feed), and the server's record of the section. */
public class FeedItemStream {
    private List<FeedItem> stream;
    private String pageKey;
    private Section section;

    public List<FeedItem> getStream() {
        return stream;
    }

    public String getPageKey() {
        return pageKey;
    }

    public Section getSection() {
        return section;
    }
}
