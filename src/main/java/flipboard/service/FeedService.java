package flipboard.service;

import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.usage.UsageEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The signed-in user's feed: the sections they follow, kept in step with the server. Changes are
 * announced on {@link #events()}.
 */
public class FeedService {
    private static final Subject<Object> bus = PublishSubject.create().toSerialized();

    /** The service's events (such as {@link SectionEvent}), delivered on the thread that posts them. */
    public static Observable<Object> events() {
        return bus;
    }

    /** The events of the user's feedback on items ({@link FeedServiceEvent}), on the same bus. */
    public final Events events = new Events();

    /** The domains the user muted: their items are left out of feeds. */
    private final Set<String> mutedDomains = new CopyOnWriteArraySet<>();

    public static class Events {
        public void post(Object event) {
            bus.onNext(event);
        }

        /** The feedback events ({@link FeedServiceEvent}) posted from now on. */
        public Observable<FeedServiceEvent> observe() {
            return bus.ofType(FeedServiceEvent.class);
        }
    }

    public enum FeedEventType {
        DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE
    }

    /** Feedback the user gave on an item. */
    public static class FeedServiceEvent {
        private final FeedEventType type;
        public final FeedItem item;

        public FeedServiceEvent(FeedEventType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }

        public FeedEventType type() {
            return type;
        }
    }

    /** Hears on the main thread whether a request to the server went through. */
    public interface FeedEventListener {
        void onSuccess();

        void onFailure();
    }

    public String getUid() {
        return user().uid;
    }

    public boolean isConnectedTo(String service) {
        return user().isConnectedTo(service);
    }

    public Section findSection(String sectionId) {
        return user().findSection(sectionId);
    }

    public Set<String> getMutedDomains() {
        return mutedDomains;
    }

    /** Mutes the items of item's domain for the user, here and on the server; once the server has it, MUTED_ITEM tells the screens. */
    public void muteDomain(final FeedItem item) {
        mutedDomains.add(item.getSourceDomain());
        send(FlipboardApp.getInstance().getApiClient().api().mute("domain", item.getSourceDomain(), null), new FeedEventListener() {
            @Override
            public void onSuccess() {
                events.post(new FeedServiceEvent(FeedEventType.MUTED_ITEM, item));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    public void unmuteDomains(List<String> domains) {
        mutedDomains.removeAll(domains);
        for (String domain : domains) {
            send(FlipboardApp.getInstance().getApiClient().api().unmute("domain", domain, null), null);
        }
    }

    /** Mutes the author that link names (by user id, else username) on the author's service. */
    public void muteAuthor(FeedSectionLink link) {
        String author = link.userID != null ? link.userID : link.username;
        send(FlipboardApp.getInstance().getApiClient().api().mute("user", author, link.service), null);
    }

    /** Pins the item itemId to the top of the magazine magazineTarget. */
    public void pinItem(String magazineTarget, String itemId, FeedEventListener listener) {
        send(FlipboardApp.getInstance().getApiClient().api().editMagazinePinnedItem(magazineTarget, itemId), listener);
    }

    /** Unpins the magazine's pinned item: an empty pinned item. */
    public void unpinItem(String magazineTarget, FeedEventListener listener) {
        send(FlipboardApp.getInstance().getApiClient().api().editMagazinePinnedItem(magazineTarget, ""), listener);
    }

    private static void send(Observable<? extends flipboard.model.flapresponse.FlipboardBaseResponse> request, final FeedEventListener listener) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (listener != null && result.success) {
                        listener.onSuccess();
                    } else if (listener != null) {
                        listener.onFailure();
                    }
                }, error -> {
                    if (listener != null) {
                        listener.onFailure();
                    }
                });
    }

    private static User user() {
        return FlipboardApp.getInstance().currentUser();
    }

    public boolean isAnonymous() {
        return user().isAnonymous();
    }

    /** The signed-in user's account with service ("flipboard" is the app's own), null when signed out. */
    public Account getAccount(String service) {
        User user = user();
        return user.isAnonymous() || !"flipboard".equals(service) ? null : new Account(user.getEmail(), user.getName());
    }

    /** Whether this build is the partner variant that opens sections instead of following them; this one is not. */
    public boolean isBriefingPlus() {
        return false;
    }

    public List<Section> getSections() {
        return user().getSections();
    }

    /**
     * Follows section. With sync the server is told as well (an anonymous account lives on this
     * device only) and the follow is undone if the server refuses it; onFollowed runs once the
     * server accepted it. With notify a {@link SectionEvent} tells views of the change. feedId is
     * the feed the follow was made from. The ad metric and the ad are not reported.
     */
    public void followSection(final Section section, boolean sync, boolean notify, String navFrom, String adMetric, Ad ad, String feedId, final Function1<? super Section, Unit> onFollowed) {
        final User user = user();
        if (user.findFollowedSection(section.getSectionId()) == null) {
            user.getSections().add(section);
        }
        if (notify) {
            bus.onNext(new SectionEvent(section));
        }
        if (!sync || user.isAnonymous()) {
            return;
        }
        FlipboardApp.getInstance().getApiClient().api().followSection(section.getSectionId(), section.getTitle(), section.getFeedType(), feedId, navFrom)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (!result.success) {
                        undo(user, section, false);
                    } else if (onFollowed != null) {
                        onFollowed.invoke(section);
                    }
                }, error -> undo(user, section, false));
    }

    /** Unfollows section; with sync the server is told as well and the section comes back if the server refuses. */
    public void unfollowSection(final Section section, boolean sync, String navFrom, String adMetric, Ad ad) {
        final User user = user();
        Section followed = user.findFollowedSection(section.getSectionId());
        user.getSections().remove(followed);
        bus.onNext(new SectionEvent(section));
        if (!sync || user.isAnonymous()) {
            return;
        }
        final Section restored = followed != null ? followed : section;
        FlipboardApp.getInstance().getApiClient().api().unfollowSection(section.getSectionId(), navFrom)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (!result.success) {
                        undo(user, restored, true);
                    }
                }, error -> undo(user, restored, true));
    }

    private static void undo(User user, Section section, boolean follow) {
        if (follow) {
            user.getSections().add(section);
        } else {
            user.getSections().remove(user.findFollowedSection(section.getSectionId()));
        }
        bus.onNext(new SectionEvent(section));
    }

    /** Records that the user asked to unfollow section (before they confirm it). */
    public void onUnfollowRequested(Section section) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "unfollow")
                .set(UsageEvent.CommonEventData.section_id, section.getSectionId())
                .submit();
    }
}
