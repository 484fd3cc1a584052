package flipboard.service;

import flipboard.model.BoardsResponse;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;
import rx.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A section: a feed the user can open, follow or flip into (a topic, a magazine, a profile, a
 * board). remoteid is the server's id of it.
 */
public class Section {
    private String remoteid;
    private String feedType;
    private String title;
    private String service;
    private String imageURL;
    private String authorUserId;
    private boolean requiresAccountToFollow;
    private boolean supportsPersonalization;
    private transient boolean personalizing;
    private Meta meta;
    private SectionInfo sectionInfo;
    private AdMetricValues adMetricValues;
    private List<Commentary> magazineContributors;
    private String boardId;
    private String pinnedItemId;
    private boolean blocked;
    private boolean flippingRestricted;
    private Map<String, String> metrics;
    /** The items loaded so far, whether the server has no more, and whether a load is going on. */
    private transient List<FeedItem> items;
    private transient boolean endOfFeed;
    private transient boolean loading;
    private transient EventBus<Event> eventBus;

    /** What happens to a section's items while they load; see {@link SectionUpdater}. */
    public abstract static class Event {
        public static class Empty extends Event {
        }

        /** The items are dropped (all of them unless partial) before new ones come. */
        public static class Clear extends Event {
            private final boolean partial;

            public Clear(boolean partial) {
                this.partial = partial;
            }

            public boolean isPartial() {
                return partial;
            }
        }

        public static class Refreshed extends Event {
        }

        public static class ItemLoaded extends Event {
            private final FeedItem item;

            public ItemLoaded(FeedItem item) {
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }

        public static class Loaded extends Event {
        }

        public static class Failed extends Event {
        }

        /** An item was flipped into this section. */
        public static class Flipped extends Event {
            private final FeedItem item;

            public Flipped(FeedItem item) {
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }
    }

    /** A count the server keeps about a section, such as its followers. */
    public static class Metric {
        public final String value;

        public Metric(String value) {
            this.value = value;
        }
    }

    /** What the server tells about a section besides its identity. */
    public static class Meta {
        public String magazineTarget;
        /** The topic a board was made from. */
        public String rootTopic;
        public FeedSectionLink profileSectionLink;
        public String authorDisplayName;
        public String authorUsername;
        public Image authorImage;
        public FeedItem.Reason reason;
        public boolean hidesItemReason;
        public AdHints adHints;

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getAuthorUsername() {
            return authorUsername;
        }

        public AdHints getAdHints() {
            return adHints;
        }
    }

    /** How the section's ads are served. */
    public static class AdHints {
        public GamAdUnit gamAdUnit;

        public GamAdUnit getGamAdUnit() {
            return gamAdUnit;
        }
    }

    public static class GamAdUnit {
        public String unit_id;

        public String getUnit_id() {
            return unit_id;
        }
    }

    public static class SectionInfo {
        public String description;
    }

    /** The ad metrics to report when a section that an ad promotes is followed or unfollowed. */
    public static class AdMetricValues {
        public String follow;
        public String unfollow;
    }

    public Section(String remoteId, String feedType, String title, String service) {
        this.remoteid = remoteId;
        this.feedType = feedType;
        this.title = title;
        this.service = service;
    }

    /** A section not known to the server yet; imageURL is its picture. */
    public Section(String remoteId, String feedType, String title, String service, String imageURL, boolean personalizing) {
        this(remoteId, feedType, title, service);
        this.imageURL = imageURL;
        this.personalizing = personalizing;
    }

    /** The section of a board the server made. */
    public Section(BoardsResponse.Board board) {
        this(board.remoteid, "board", board.title, "flipboard");
        this.boardId = board.boardId;
    }

    /** Takes what the server's record of this section tells (a section opened from a link knows only the link). */
    public void updateFrom(Section record) {
        remoteid = record.remoteid;
        feedType = record.feedType;
        title = record.title;
        service = record.service;
        imageURL = record.imageURL;
        authorUserId = record.authorUserId;
        requiresAccountToFollow = record.requiresAccountToFollow;
        supportsPersonalization = record.supportsPersonalization;
        meta = record.meta;
        sectionInfo = record.sectionInfo;
        magazineContributors = record.magazineContributors;
        boardId = record.boardId;
        blocked = record.blocked;
        metrics = record.metrics;
    }

    public String getRemoteId() {
        return remoteid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    /** The title the user sees for this section. */
    public String getSectionTitle() {
        return title;
    }

    public static String sectionIdForUsername(String username, String service) {
        return service + "/username%2F" + username;
    }

    public static String sectionIdForUserId(String userId, String service) {
        return service + "/user%2F" + userId;
    }

    public String getSectionId() {
        return remoteid;
    }

    public boolean matchesId(String sectionId) {
        return remoteid != null && remoteid.equals(sectionId);
    }

    /** Whether the signed-in user follows this section. */
    public boolean isFollowing() {
        return FlipboardApp.getInstance().currentUser().findFollowedSection(remoteid) != null;
    }

    public boolean isSubscribed() {
        return isFollowing();
    }

    public boolean getRequiresAccountToFollow() {
        return requiresAccountToFollow;
    }

    public boolean getSupportsPersonalization() {
        return supportsPersonalization;
    }

    public boolean isAuthor(User user) {
        return user.uid.equals(authorUserId);
    }

    public boolean canFollow(User user) {
        return !requiresAccountToFollow || !user.isAnonymous();
    }

    public String getAuthorUserId() {
        return authorUserId;
    }

    public void setAuthorUserId(String authorUserId) {
        this.authorUserId = authorUserId;
    }

    public String getCoverImageUrl() {
        return imageURL;
    }

    public Meta getMeta() {
        return meta != null ? meta : (meta = new Meta());
    }

    /** The name usage events give the section. */
    public String getUsageTitle() {
        return title;
    }

    /** Whether the user is choosing what the section shows. */
    public boolean isPersonalizing() {
        return personalizing;
    }

    public void setPersonalizing(boolean personalizing) {
        this.personalizing = personalizing;
    }

    public SectionInfo getSectionInfo() {
        return sectionInfo != null ? sectionInfo : (sectionInfo = new SectionInfo());
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public List<Commentary> getMagazineContributors() {
        return magazineContributors;
    }

    /** Removes the contributor with the id ssoId from the magazine magazineTarget; listener hears on the main thread. */
    public void removeContributor(String magazineTarget, String ssoId, final ServiceManager.ServiceResultListener<Map<String, Object>> listener) {
        FlipboardApp.getInstance().getApiClient().api().removeContributor(magazineTarget, ssoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.success) {
                        listener.onSuccess(result.result);
                    } else {
                        listener.onError(result.errormessage != null ? result.errormessage : result.errorcode);
                    }
                }, error -> listener.onError(error.getMessage()));
    }

    public String getFeedId() {
        return remoteid;
    }

    public boolean isMagazine() {
        return "magazine".equals(feedType);
    }

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    public boolean isGroup() {
        return "group".equals(feedType);
    }

    public boolean isOwner(FeedService feedService) {
        return feedService.getUid().equals(authorUserId);
    }

    /** Feeds the app picks items for (not a person's magazine) take "show less" choices. */
    public boolean isShowLessEligible() {
        return !isMagazine();
    }

    public boolean isTunable() {
        return isShowLessEligible();
    }

    public boolean supportsShowLessSheet() {
        return isTopic();
    }

    public boolean hidesItemReason() {
        return getMeta().hidesItemReason;
    }

    /** The board this section's feed is made from, if any. */
    public String getBoardId() {
        return boardId;
    }

    public String getPinnedItemId() {
        return pinnedItemId;
    }

    public void onItemPinned(String itemId) {
        // the item it replaces is no longer pinned
        for (FeedItem item : getItems()) {
            if (item.getPinned() && !itemId.equals(item.getId())) item.setPinned(false);
        }
        pinnedItemId = itemId;
    }

    public void onItemUnpinned() {
        pinnedItemId = null;
    }

    public synchronized EventBus<Event> getEventBus() {
        return eventBus != null ? eventBus : (eventBus = new EventBus<>());
    }

    public List<FeedItem> getItems() {
        return items != null ? items : (items = new ArrayList<>());
    }

    /** Takes [newItems] in place of the loaded ones and tells the listeners: Clear, each item, Loaded. */
    public void setItems(List<FeedItem> newItems, boolean endOfFeed) {
        getItems().clear();
        this.endOfFeed = endOfFeed;
        getEventBus().post(new Event.Clear(false));
        for (FeedItem item : newItems) {
            items.add(item);
            getEventBus().post(new Event.ItemLoaded(item));
        }
        getEventBus().post(new Event.Loaded());
    }

    /** The loaded items again, for a listener that comes late; a section with none loads them first. */
    public Observable<Event> observeItems() {
        if (getItems().isEmpty() && !isLocalOnly()) {
            return getEventBus().events().filter(event -> event instanceof Event.Loaded).take(1)
                    .doOnSubscribe(subscription -> SectionUpdater.INSTANCE.update(this, false, false));
        }
        return Observable.just(new Event.Loaded());
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isEndOfFeed() {
        return endOfFeed;
    }

    /** Sections kept only on this device, which have nothing to load from the server. */
    public boolean isLocalOnly() {
        return remoteid == null;
    }

    /** The layout of the section's feed; the server sends none, so the default one is used. */
    public Object getNglFeedConfig() {
        return null;
    }

    /** Reads the magazine's title again from the user's magazines. */
    public void updateMagazineInfo() {
        com.flipboard.data.models.Magazine magazine = FlipboardApp.getInstance().currentUser().findMagazineByRemoteId(remoteid);
        if (magazine != null) {
            title = magazine.getTitle();
        }
    }

    public boolean isSingleItemSection() {
        return "item".equals(feedType);
    }

    public String getSourceId() {
        return remoteid;
    }

    public boolean shouldShowMagazineName() {
        return !isMagazine();
    }

    public boolean isFlippingRestricted() {
        return flippingRestricted;
    }

    public boolean isProfile() {
        return "profile".equals(feedType);
    }

    public boolean isShareableFeed() {
        return isTopic() || isMagazine();
    }

    public boolean isShareableLink() {
        return remoteid != null && remoteid.startsWith("http");
    }

    public boolean isOwnedBy(User user) {
        return isAuthor(user) || isMagazine() && user.findMagazineByRemoteId(remoteid) != null;
    }

    public boolean isMine() {
        return isOwnedBy(FlipboardApp.getInstance().currentUser());
    }

    public Meta getMetadata() {
        return getMeta();
    }

    public String getUserId() {
        return authorUserId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** Profiles and magazines of others may be reported. */
    public boolean canBeFlagged() {
        return isProfile() || isMagazine();
    }

    /** The count [name] the server gave with the section, or none. */
    public Observable<Metric> getMetric(String name) {
        String value = metrics != null ? metrics.get(name) : null;
        return value != null ? Observable.just(new Metric(value)) : Observable.empty();
    }
}
