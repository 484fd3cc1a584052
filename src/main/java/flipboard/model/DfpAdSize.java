package flipboard.model;

/** A banner size the ad server may fill, in dp. */
public class DfpAdSize {
    private final int width;
    private final int height;

    public DfpAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
