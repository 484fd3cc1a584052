package flipboard.model;

/**
 * The server's answer to an action: whether it succeeded, its result, or why it failed.
 */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    public String errorcode;
    public String errormessage;
}
