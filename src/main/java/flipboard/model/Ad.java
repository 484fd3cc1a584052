package flipboard.model;

import java.util.List;

import flipboard.service.AdTracker;

/**
 * An ad the server placed in a feed. Its type says how it is served: "native" and "standard" ads
 * go through the ad server (a "dfp-redirect" item names the unit), others carry their item.
 */
public class Ad {
    public String ad_id;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    /** The feed position the server wants the ad at, and the items to show before it. */
    public int position;
    public int min_items_before_shown;
    /** Where the ad was placed: its index among the feed's items, and the section. */
    public int placementIndex;
    public String sectionId;
    public Double flcpm;
    public String brandsafety;
    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;
    public String impressionValue;
    public boolean opensdk_preembedded;
    public String lineItemId;
    public String franchiseId;
    public String franchiseType;
    public String creativeId;
    public transient AdTracker.AdHolder dfp_companion_ad;
    public transient long loadingTime;
    public transient String impressionReason;
    public transient String mediationAdapterClassName;
    public transient boolean impressionLogged;

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isVast() {
        return "vast".equals(ad_type);
    }

    /** A third-party network's ad, which the app cannot show. */
    public boolean isThirdPartyNetworkAd() {
        return "network".equals(ad_type);
    }

    /** An ad that has something to show: an item, or a video. */
    public boolean isValid() {
        return ad_type != null && !"no-ad".equals(ad_type) && (item != null || isVast());
    }
}
