package flipboard.service;

import com.flipboard.data.models.Magazine;

import flipboard.model.Ad;
import flipboard.model.UserInfo;

import com.flipboard.data.models.ValidSectionLink;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import rx.EventBus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user (or the anonymous one): the account and the magazines it owns.
 */
public class User {
    public static final String ANONYMOUS_UID = "0";

    public final String uid;
    private final UserInfo info;
    private List<Magazine> magazines = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    /** Changes to items made on other screens ({@link ItemReplaced}, {@link ItemRemoved}). */
    public final EventBus<Object> eventBus = new EventBus<>();

    /** An item was changed on another screen: oldItem is now newItem. */
    public static class ItemReplaced {
        public final flipboard.model.FeedItem oldItem;
        public final flipboard.model.FeedItem newItem;

        public ItemReplaced(flipboard.model.FeedItem oldItem, flipboard.model.FeedItem newItem) {
            this.oldItem = oldItem;
            this.newItem = newItem;
        }
    }

    /** An item was removed on another screen. */
    public static class ItemRemoved {
        public final flipboard.model.FeedItem item;

        public ItemRemoved(flipboard.model.FeedItem item) {
            this.item = item;
        }
    }

    /** The changes to the user's sections (such as {@link SectionEvent}). */
    public static Observable<Object> observeEvents() {
        return FeedService.events();
    }

    public EventBus<Object> getEventBus() {
        return eventBus;
    }

    public User(String uid) {
        this.uid = uid;
        this.info = new UserInfo();
    }

    public User(UserInfo info) {
        this.uid = info.uid;
        this.info = info;
    }

    private boolean loadedSections;

    public boolean isAnonymous() {
        return ANONYMOUS_UID.equals(uid);
    }

    /** Whether the account is connected to service; it always is to the app's own. */
    public boolean isConnectedTo(String service) {
        return "flipboard".equals(service) || info.services != null && info.services.contains(service);
    }

    /**
     * Whether the user has a fediverse profile, which following and replying to fediverse accounts
     * needs.
     */
    public boolean getHasFediverseAccount() {
        return isConnectedTo("activity");
    }

    /**
     * Whether the user chose to hide the menu of fediverse comments (the setting "activity_menu_hidden").
     */
    public boolean isActivityMenuHidden() {
        return FlipboardApp.getInstance().getPreferences().getBoolean("activity_menu_hidden", false);
    }

    public String getName() {
        return info.name;
    }

    public String getUsername() {
        return info.username;
    }

    public String getEmail() {
        return info.email;
    }

    public String getImage() {
        return info.image;
    }

    public List<Magazine> getMagazines() {
        return magazines;
    }

    public void setMagazines(List<Magazine> magazines) {
        this.magazines = new ArrayList<>(magazines);
    }

    /** Loads the user's magazines from the server and keeps them; onLoaded then hears them, on the main thread. */
    public Disposable refreshMagazines(Consumer<List<Magazine>> onLoaded) {
        return FlipboardApp.getInstance().getApiClient().api().fetchMagazines(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    setMagazines(result.magazines);
                    onLoaded.accept(result.magazines);
                }, error -> {
                });
    }

    /** The sections the user follows. */
    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections.clear();
        this.sections.addAll(sections);
        loadedSections = true;
    }

    /** Whether the user's sections came from the server since the start. */
    public boolean hasLoadedSections() {
        return loadedSections;
    }

    /** The section with sectionId that the user follows, else null. */
    public Section findFollowedSection(String sectionId) {
        for (Section section : sections) {
            if (section.matchesId(sectionId)) {
                return section;
            }
        }
        return null;
    }

    /** The section the user holds for sectionId, else one made from it. */
    public Section findSection(String sectionId) {
        Section section = findFollowedSection(sectionId);
        return section != null ? section : new Section(sectionId, null, null, null);
    }

    /** The section the user holds for link, else one made from the link. */
    public Section findSection(ValidSectionLink link) {
        Section section = findFollowedSection(link.getSectionId());
        return section != null ? section : new Section(link.getSectionId(), link.getFeedType(), link.getTitle(), link.getService());
    }

    /** Whether the user contributes to the magazine section. */
    public boolean isContributor(Section section) {
        if (section.getMagazineContributors() == null) {
            return false;
        }
        for (flipboard.model.Commentary contributor : section.getMagazineContributors()) {
            if (uid.equals(contributor.userid)) {
                return true;
            }
        }
        return false;
    }

    /** See {@link FeedService#followSection}. */
    public void followSection(Section section, boolean sync, boolean notify, String navFrom, String adMetric, Ad ad, String feedId, Function1<? super Section, Unit> onFollowed) {
        FlipboardApp.getInstance().getFeedService().followSection(section, sync, notify, navFrom, adMetric, ad, feedId, onFollowed);
    }

    /** See {@link FeedService#unfollowSection}. */
    public void unfollowSection(Section section, boolean sync, String navFrom, String adMetric, Ad ad) {
        FlipboardApp.getInstance().getFeedService().unfollowSection(section, sync, navFrom, adMetric, ad);
    }

    public Magazine findMagazineByTarget(String magazineTarget) {
        for (Magazine magazine : magazines) {
            if (magazine.getMagazineTarget() != null && magazine.getMagazineTarget().equals(magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        for (Magazine magazine : magazines) {
            if (magazine.getRemoteid().equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }
}
