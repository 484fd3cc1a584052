package flipboard.model;

import java.util.Objects;

/**
 * A topic the user can pick, as the server sends it.
 */
public class TopicInfo {
    public String remoteid;
    public String title;

    @Override
    public boolean equals(Object o) {
        return o instanceof TopicInfo && Objects.equals(remoteid, ((TopicInfo) o).remoteid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(remoteid);
    }
}
