package flipboard.model;

import java.util.Objects;

/**
 * A topic the user can pick, as the server sends it.
 */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    /** How a board made of this topic may be personalized: "none" when it may not. */
    public String customizationType;

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopicInfo && Objects.equals(remoteid, ((TopicInfo) o).remoteid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(remoteid);
    }
}
