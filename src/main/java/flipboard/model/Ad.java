package flipboard.model;

/**
 * An ad the server placed in a feed.
 */
public class Ad {
}
