package flipboard.model;

import java.util.List;

/**
 * The server's answer to a commentary request: the items asked for, each with its commentary.
 */
public class CommentaryResult<T> {
    public boolean success;
    public List<T> items;
}
