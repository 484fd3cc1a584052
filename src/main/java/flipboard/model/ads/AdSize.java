package flipboard.model.ads;

/** The size an MRAID ad is laid out at, in dp. */
public class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
