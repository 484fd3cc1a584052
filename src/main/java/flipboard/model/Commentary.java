package flipboard.model;

import java.util.List;

/**
 * A person's part in an item or a magazine (a contributor, a comment's author), as the server
 * sends it.
 */
public class Commentary {
    public String id;
    public String userid;
    public String authorDisplayName;
    public Image authorImage;
    public String service;
    public List<FeedSectionLink> sectionLinks;
}
