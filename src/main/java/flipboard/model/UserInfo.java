package flipboard.model;

/**
 * The account the server signed in or describes.
 */
public class UserInfo {
    public boolean success;
    public String uid;
    public String name;
    public String username;
    public String email;
    public String image;
    public boolean emailConfirmed;
    public boolean hasFediverseAccount;
}
