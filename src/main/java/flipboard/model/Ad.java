package flipboard.model;

import java.util.List;

/**
 * An ad the server placed in a feed.
 */
public class Ad {
    public String ad_type;
    public List<String> impression_tracking_urls;
    /** The feed position the server wants the ad at, and the items to show before it. */
    public int position;
    public int min_items_before_shown;
    /** Where the ad was placed: its index among the feed's items, and the section. */
    public int placementIndex;
    public String sectionId;
}
