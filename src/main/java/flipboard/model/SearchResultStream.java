package flipboard.model;

import java.util.List;

/**
 * The sections a search found.
 */
public class SearchResultStream {
    public List<FeedSectionLink> results;
}
