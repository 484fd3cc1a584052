package flipboard.model;

public class Image {
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    /** The picture's size in pixels, 0 when not known. */
    public int original_width;
    public int original_height;
    /** The picture itself, when an ad delivered it already loaded. */
    public transient android.graphics.drawable.Drawable drawable;

    public Image(String smallURL, String mediumURL, String largeURL) {
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
    }

    public String getLargestAvailableUrl() {
        return largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL;
    }
}
