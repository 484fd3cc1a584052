package flipboard.service;

import com.flipboard.data.models.Magazine;

import flipboard.model.Ad;
import flipboard.model.UserInfo;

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

    public Section findSection(String sectionId) {
        for (Section section : sections) {
            if (section.matchesId(sectionId)) {
                return section;
            }
        }
        return null;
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
