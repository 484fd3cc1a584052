package flipboard.service;

/**
 * A section: a feed the user can open, follow or flip into (a topic, a magazine, a profile, a
 * board). remoteid is the server's id of it.
 */
public class Section {
    private String remoteid;
    private String feedType;
    private String title;
    private String service;

    public Section(String remoteId, String feedType, String title, String service) {
        this.remoteid = remoteId;
        this.feedType = feedType;
        this.title = title;
        this.service = service;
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
}
