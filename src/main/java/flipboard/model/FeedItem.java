/*
 * Holds one feed item as the server sends it, with plain getters and setters over private fields.
 * The type checks compare the type string exactly. The text getters strip HTML tags on every read.
 * Items link to each other through refersTo chains and through the items of a group. Each setLiked
 * call notifies the registered observers. The transient fields hold ad objects and metadata
 * attached while the app runs, and Gson skips transient fields, so they are never read from or
 * written to JSON.
 */
package flipboard.model;

import android.net.Uri;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import flipboard.model.ads.AdSize;
import flipboard.service.AdTracker;
import flipboard.service.FeedService;
import flipboard.service.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One item of a feed as the server sends it. The type says what it is; activity items and reflips
 * refer to another item, groups and albums hold items of their own.
 */
public class FeedItem {
    private String id;
    private String type;
    private String title;
    private String excerptText;
    private List<Commentary> commentary;
    private String text;
    private List<String> urls;
    private Image image;
    private String videoUrl;
    private String customizerVideoUrl;
    private String sourceDomain;
    private FeedSectionLink section;
    private List<FeedSectionLink> relatedTopics;
    private FeedItem refersTo;
    private List<FeedItem> items;
    private String service;
    private String feedType;
    private String description;
    private String userid;
    private String authorUsername;
    private String authorDisplayName;
    private String authorDescription;
    private Image authorImage;
    /**
     * Boxed, so it is null when the server sent no value, which is different from false.
     */
    private Boolean _private;
    private String socialActivityId;
    private String sourceURL;
    private FeedItem flipAttributionItem;
    private String activityPubServiceDomain;
    private FeedSectionLink authorSectionLink;
    private Ad flintAd;
    private Reason reason;
    private String sectionIdToReportWhenFlagged;
    private boolean bookmarked;
    private boolean promoted;
    private boolean pinned;
    private boolean paywall;
    private boolean liked;
    /**
     * Defaults to true: an item built through the no-arg constructor keeps this value when its
     * JSON has no canReply key.
     */
    private boolean canReply = true;
    private boolean canRead;
    private boolean canUnread;
    private boolean isRead;
    /** When the item was posted, in ms; 0 when not known. Preselected: the feed opens it at once. */
    private long dateCreated;
    private boolean preselected;
    /**
     * Created on the first addObserver call and null until then. Being transient, it is never
     * serialized with the item.
     */
    private transient List<CommentaryChangedObserver> observers;
    private String remoteid;
    private String callToActionText;
    private String advertiserName;
    private String presentedBy;
    private boolean brandSafetyAd;
    private boolean hideCaretIcon;
    private FeedItemRenderHints groupRenderHints;
    /**
     * With a default Gson, such as JsonUtil's, each JSON key is the field name exactly as written,
     * underscores included. Renaming one of these fields stops it from being filled.
     */
    private String dfp_unit_id;
    private List<DfpAdSize> dfp_ad_sizes;
    private List<String> clickTrackingUrls;
    private String script;
    private AdSize size;
    private MetricValues metricValues;
    private String sponsoredBy;
    private String sponsorUrl;
    private String sponsoredByBrand;
    private String sponsoredUrlClickout;
    /**
     * The fields from here on are transient. Code sets them while the app runs, and they are empty
     * on a freshly parsed item.
     */
    private transient Uri sponsoredItemLogoImageUrlDarkMode;
    private transient Uri sponsoredItemLogoImageUrlLightMode;
    private transient AdTracker.AdHolder adHolder;
    private transient NativeCustomFormatAd dfpNativeCustomTemplateAd;
    private transient NativeAd dfpUnifiedNativeAd;

    /** Why the item is in a feed: a text that may name sections, with links to them. */
    public static class Reason {
        public String text;
        public List<FeedSectionLink> sectionLinks;
    }

    /** The URLs an ad reports its views and its expanding and collapsing to. */
    public static class MetricValues {
        public String viewed;
        public String tap_to_expand;
        public String collapse;
    }

    /** Hears of changes to an item's likes and comments. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    /**
     * Gson uses this constructor when it is present, which is why field initializers such as
     * canReply's true survive parsing.
     */
    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Each type check puts the constant first, so a null type gives false rather than throwing.
     */
    public boolean isStatus() {
        return "status".equals(type);
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean isSectionCover() {
        return "sectionCover".equals(type);
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isActivityItem() {
        return "activity".equals(type);
    }

    public boolean isNativeAd() {
        return "nativeAd".equals(type);
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(FeedItem refersTo) {
        this.refersTo = refersTo;
    }

    /**
     * The item at the end of the refersTo chain; the item itself when it refers to none.
     */
    public FeedItem findOriginal() {
        // Walks the chain one link at a time and stops at an item whose refersTo is null or points
        // back to the starting item. A→B→C returns C. A→B→A returns B, because B's refersTo is
        // this item.
        FeedItem item = this;
        while (item.refersTo != null && item.refersTo != this) {
            item = item.refersTo;
        }
        return item;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Strips tags on every call and never stores the result. The raw title stays in place for
     * setTitle/getTitle.
     */
    public String getStrippedTitle() {
        return strip(title);
    }

    public String getExcerptText() {
        return excerptText;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public String getStrippedExcerptText() {
        return strip(excerptText);
    }

    /**
     * The comments, likes and flips of the item, as the commentary request returns them.
     */
    public List<Commentary> getCommentary() {
        // Never returns null: an absent list comes back as the immutable empty list, so callers
        // must not add to the result.
        return commentary != null ? commentary : Collections.<Commentary>emptyList();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPlainText() {
        return strip(text);
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Reads the same image field as getImage.
     */
    public Image getAvailableImage() {
        return image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCustomizerVideoUrl() {
        return customizerVideoUrl;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    /**
     * For a section cover, the section it covers.
     */
    public FeedSectionLink getSection() {
        return section;
    }

    public void setSection(FeedSectionLink section) {
        this.section = section;
    }

    /**
     * For a section item, the section it opens.
     */
    public FeedSectionLink getDetailSectionLink() {
        // Reads the same section field as getSection. Only the caller's reading differs: the
        // covered section for a cover, the opened section for a section item.
        return section;
    }

    public List<FeedSectionLink> getRelatedTopics() {
        // Like getCommentary, this gives an immutable empty list instead of null.
        return relatedTopics != null ? relatedTopics : Collections.<FeedSectionLink>emptyList();
    }

    public void setRelatedTopics(List<FeedSectionLink> relatedTopics) {
        this.relatedTopics = relatedTopics;
    }

    private static String strip(String html) {
        // Removes every run from '<' to the next '>', then trims the ends; "<b>Hi</b> " becomes
        // "Hi". A '<' with no later '>' is kept, and entities such as &amp; are left as they are.
        // Null input gives null.
        return html == null ? null : html.replaceAll("<[^>]*>", "").trim();
    }

    public String getService() {
        return service;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getDescription() {
        return description;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorDescription() {
        return authorDescription;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public Boolean get_private() {
        return _private;
    }

    /** The id the social actions (like, flag, bookmark) name the item by: its activity id, else its id. */
    public String getSocialActivityId() {
        return socialActivityId != null ? socialActivityId : id;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    /** For a reflip, the item as it was flipped (with its own service and bookmark state). */
    public FeedItem getFlipAttributionItem() {
        return flipAttributionItem;
    }

    public String getActivityPubServiceDomain() {
        return activityPubServiceDomain;
    }

    public boolean isFromActivityPub() {
        // Each service check is an exact match on the service string. A service of "activity"
        // counts as ActivityPub.
        return "activity".equals(service);
    }

    public boolean isFromBluesky() {
        return "bluesky".equals(service);
    }

    public boolean isFromThirdPartyService() {
        // A null service gives false, and so does "flipboard". Any other value, for example
        // "activity" or "bluesky", gives true.
        return service != null && !"flipboard".equals(service);
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    /**
     * Reads the same field as isBookmarked. From Kotlin this getter is the bookmarked property,
     * while isBookmarked stays isBookmarked.
     */
    public boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return authorSectionLink;
    }

    /** The ad this item shows, if it is one. */
    public Ad getFlintAd() {
        return flintAd;
    }

    public Reason getReason() {
        return reason;
    }

    public String getSectionIdToReportWhenFlagged() {
        return sectionIdToReportWhenFlagged;
    }

    /** Items from a site can be muted by their domain; the others only by their author. */
    public boolean getCanMute() {
        // Depends only on whether sourceDomain is non-null. The item's author plays no part in the
        // check.
        return sourceDomain != null;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean getPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean getPaywall() {
        return paywall;
    }

    /**
     * True whenever sourceURL is non-null. No check is made on the form of the URL.
     */
    public boolean canShareUrl() {
        return sourceURL != null;
    }

    public boolean getCanShareLink() {
        // Both share checks give the same answer.
        return canShareUrl();
    }

    public boolean isAuthor(FeedService feedService) {
        // Checks for null first so that equals is called only on a real id. This is an exact,
        // case-sensitive match against the feed service's uid.
        return userid != null && userid.equals(feedService.getUid());
    }

    /**
     * Only the viewer matters here: both overloads look at anonymity alone, never at the item's
     * own fields.
     */
    public boolean isLikeableByUser(User user) {
        return !user.isAnonymous();
    }

    public boolean isLikeableByUser(FeedService feedService) {
        return !feedService.isAnonymous();
    }

    public boolean isLiked() {
        return liked;
    }

    /** Sets the liked state and tells the observers. */
    public void setLiked(boolean liked) {
        // The value is stored before the observers are called, so they read the new state.
        // Observers are notified even when the value does not change. SocialActions.like, for one,
        // calls this once for the optimistic toggle and again if the server refuses, so observers
        // hear both.
        this.liked = liked;
        if (observers != null) {
            // Loops over a copy, so an observer may add or remove observers during its callback
            // without disturbing the loop.
            for (CommentaryChangedObserver observer : new ArrayList<>(observers)) {
                observer.onCommentaryChanged(this);
            }
        }
    }

    public void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) {
            observers = new ArrayList<>();
        }
        // Nothing stops duplicates: an observer added twice is called twice per change, and each
        // removeObserver call takes away one registration.
        observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        // Does nothing when no observer was ever added.
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /** The item a group stands for (its first), or the item itself. */
    public FeedItem getPrimaryItem() {
        // A group with null or empty items stands for itself, so the result is never null.
        return isGroup() && items != null && !items.isEmpty() ? items.get(0) : this;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean getCanRead() {
        return canRead;
    }

    public boolean getCanUnread() {
        return canUnread;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    /** The topic the item is filed under: its first related topic. */
    public String getTopicName() {
        // Gives null when there are no related topics. It can also give null when the first topic
        // has no title.
        List<FeedSectionLink> topics = getRelatedTopics();
        return topics.isEmpty() ? null : topics.get(0).title;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public boolean getPreselected() {
        return preselected;
    }

    // Ad items: "native-ad" wraps the item an ad shows, "native-adx" is a native ad of the ad
    // server, "mraid" runs an ad script, "mraid-adx" is an ad server banner, "dfp-redirect" names
    // the ad server unit to ask.

    public boolean isNativeAdx() { return "native-adx".equals(type); }
    public boolean isMraidAd() { return "mraid".equals(type); }
    public boolean isMraidAdx() { return "mraid-adx".equals(type); }
    public boolean isDfpRedirect() { return "dfp-redirect".equals(type); }
    /**
     * Matches the same "vast" string that Ad.isVast looks for in ad_type, but here it is checked
     * on the item's own type.
     */
    public boolean isVideoAd() { return "vast".equals(type); }

    public String getRemoteid() { return remoteid; }
    /**
     * Stores the text as given, without stripping. getStrippedExcerptText strips on read, so a
     * value with tags still comes out clean there, while getExcerptText returns it raw.
     */
    public void setStrippedExcerptText(String text) { excerptText = text; }
    public void setAuthorDisplayName(String name) { authorDisplayName = name; }
    public void setAuthorUsername(String username) { authorUsername = username; }
    public void setAuthorImage(Image image) { authorImage = image; }
    /**
     * Links this item to its Ad. Ad.item can hold an item in the other direction, and this setter
     * does not fill that in.
     */
    public void setFlintAd(Ad ad) { flintAd = ad; }
    public String getCallToActionText() { return callToActionText; }
    public void setCallToActionText(String text) { callToActionText = text; }
    public String getAdvertiserName() { return advertiserName; }
    public void setAdvertiserName(String name) { advertiserName = name; }
    public String getPresentedBy() { return presentedBy; }
    public void setPresentedBy(String presentedBy) { this.presentedBy = presentedBy; }
    public boolean getBrandSafetyAd() { return brandSafetyAd; }
    public void setBrandSafetyAd(boolean brandSafetyAd) { this.brandSafetyAd = brandSafetyAd; }
    public boolean getHideCaretIcon() { return hideCaretIcon; }
    public void setHideCaretIcon(boolean hide) { hideCaretIcon = hide; }
    public FeedItemRenderHints getGroupRenderHints() { return groupRenderHints; }
    public void setGroupRenderHints(FeedItemRenderHints hints) { groupRenderHints = hints; }
    public String getDfp_unit_id() { return dfp_unit_id; }
    public void setDfp_unit_id(String unitId) { dfp_unit_id = unitId; }
    public List<DfpAdSize> getDfp_ad_sizes() { return dfp_ad_sizes; }
    public void setDfp_ad_sizes(List<DfpAdSize> sizes) { dfp_ad_sizes = sizes; }
    public List<String> getClickTrackingUrls() { return clickTrackingUrls; }
    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }
    public AdSize getSize() { return size; }
    public void setSize(AdSize size) { this.size = size; }
    public MetricValues getMetricValues() { return metricValues; }
    public String getSponsoredBy() { return sponsoredBy; }
    public void setSponsoredBy(String sponsoredBy) { this.sponsoredBy = sponsoredBy; }
    public String getSponsorUrl() { return sponsorUrl; }
    public void setSponsorUrl(String url) { sponsorUrl = url; }
    public String getSponsoredByBrand() { return sponsoredByBrand; }
    public void setSponsoredByBrand(String brand) { sponsoredByBrand = brand; }
    public String getSponsoredUrlClickout() { return sponsoredUrlClickout; }
    public void setSponsoredUrlClickout(String url) { sponsoredUrlClickout = url; }
    public Uri getSponsoredItemLogoImageUrlDarkMode() { return sponsoredItemLogoImageUrlDarkMode; }
    public void setSponsoredItemLogoImageUrlDarkMode(Uri uri) { sponsoredItemLogoImageUrlDarkMode = uri; }
    public Uri getSponsoredItemLogoImageUrlLightMode() { return sponsoredItemLogoImageUrlLightMode; }
    public void setSponsoredItemLogoImageUrlLightMode(Uri uri) { sponsoredItemLogoImageUrlLightMode = uri; }
    /**
     * The ad objects from here to the end are runtime-only. They are transient, so they are lost
     * whenever the item is serialized and parsed again.
     */
    public AdTracker.AdHolder getAdHolder() { return adHolder; }
    public void setAdHolder(AdTracker.AdHolder adHolder) { this.adHolder = adHolder; }
    public NativeCustomFormatAd getDfpNativeCustomTemplateAd() { return dfpNativeCustomTemplateAd; }
    public void setDfpNativeCustomTemplateAd(NativeCustomFormatAd ad) { dfpNativeCustomTemplateAd = ad; }
    public NativeAd getDfpUnifiedNativeAd() { return dfpUnifiedNativeAd; }
    public void setDfpUnifiedNativeAd(NativeAd ad) { dfpUnifiedNativeAd = ad; }
}
