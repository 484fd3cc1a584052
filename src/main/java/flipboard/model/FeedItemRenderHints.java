package flipboard.model;

/** How a group of items is drawn. */
public class FeedItemRenderHints {
    public Image headerImage;
}
