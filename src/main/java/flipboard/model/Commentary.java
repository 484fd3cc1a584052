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
    /** What the person did to the item: "comment", "like" or "share" (a flip). */
    public String type;
    public String text;
    /** The author's profile on their home server (a fediverse account's). */
    public String url;
    /** Whether the signed-in user follows the author. */
    public boolean authorFollowed;
}
