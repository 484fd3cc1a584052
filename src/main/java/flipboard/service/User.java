package flipboard.service;

import com.flipboard.data.models.Magazine;

import flipboard.model.UserInfo;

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

    public User(String uid) {
        this.uid = uid;
        this.info = new UserInfo();
    }

    public User(UserInfo info) {
        this.uid = info.uid;
        this.info = info;
    }

    public boolean isAnonymous() {
        return ANONYMOUS_UID.equals(uid);
    }

    /**
     * Whether the user has a fediverse profile, which following and replying to fediverse accounts
     * needs.
     */
    public boolean getHasFediverseAccount() {
        return info.hasFediverseAccount;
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

    public Magazine findMagazineByRemoteId(String remoteId) {
        for (Magazine magazine : magazines) {
            if (magazine.getRemoteid().equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }
}
