package flipboard.service;

/** The user's account with a service: its e-mail address and display name. */
public class Account {
    private final String email;
    private final String name;

    public Account(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
