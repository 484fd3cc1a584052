package flipboard.model;

import java.util.Objects;

/**
 * A link from an item to a section (topic, profile, magazine or board), as the server sends it.
 */
public class FeedSectionLink {
    public String remoteid;
    public String title;
    public String feedType;
    public String userID;
    public String username;
    public String service;
    public String authorDisplayName;
    public String authorUsername;
    public String description;
    public String imageURL;

    public FeedSectionLink() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedSectionLink && Objects.equals(remoteid, ((FeedSectionLink) o).remoteid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(remoteid);
    }
}
