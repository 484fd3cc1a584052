package flipboard.model;

/**
 * A mention in a comment: the mentioned account and the span of text it covers. Sent as a form
 * field, so its text form is the JSON the server reads.
 */
public class MentionLink {
    public String userid;
    public String service;
    public int start;
    public int length;

    @Override
    public String toString() {
        return flipboard.json.JsonUtil.toJson(this);
    }
}
