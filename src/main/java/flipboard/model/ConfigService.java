package flipboard.model;

/**
 * A service the app talks to (the app's own, the fediverse, ...): its id and the name to show for it.
 */
public class ConfigService {
    public final String id;
    private final String displayName;

    public ConfigService(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
