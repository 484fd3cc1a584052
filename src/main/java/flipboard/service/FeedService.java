package flipboard.service;

import flipboard.model.Ad;
import flipboard.toolbox.usage.UsageEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The signed-in user's feed: the sections they follow, kept in step with the server. Changes are
 * announced on {@link #events()}.
 */
public class FeedService {
    private static final Subject<Object> events = PublishSubject.create().toSerialized();

    /** The service's events (such as {@link SectionEvent}), delivered on the thread that posts them. */
    public static Observable<Object> events() {
        return events;
    }

    private static User user() {
        return FlipboardApp.getInstance().currentUser();
    }

    public boolean isAnonymous() {
        return user().isAnonymous();
    }

    public String getUid() {
        return user().uid;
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
     * the feed the follow was made from. The ad metric is for the ad tracker, which this build does
     * not have yet.
     */
    public void followSection(final Section section, boolean sync, boolean notify, String navFrom, String adMetric, Ad ad, String feedId, final Function1<? super Section, Unit> onFollowed) {
        final User user = user();
        if (user.findSection(section.getSectionId()) == null) {
            user.getSections().add(section);
        }
        if (notify) {
            events.onNext(new SectionEvent(section));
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
        Section followed = user.findSection(section.getSectionId());
        user.getSections().remove(followed);
        events.onNext(new SectionEvent(section));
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
            user.getSections().remove(user.findSection(section.getSectionId()));
        }
        events.onNext(new SectionEvent(section));
    }

    /** Records that the user asked to unfollow section (before they confirm it). */
    public void onUnfollowRequested(Section section) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "unfollow")
                .set(UsageEvent.CommonEventData.section_id, section.getSectionId())
                .submit();
    }
}
