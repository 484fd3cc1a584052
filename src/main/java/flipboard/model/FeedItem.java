package flipboard.model;

import java.util.Collections;
import java.util.List;

/**
 * One item of a feed as the server sends it. The type says what it is; activity items and reflips
 * refer to another item, groups and albums hold items of their own.
 */
public class FeedItem {
    private String id;
    private String type;
    private String title;
    private String excerptText;
    private List<Commentary> commentary;
    private String text;
    private List<String> urls;
    private Image image;
    private String videoUrl;
    private String customizerVideoUrl;
    private String sourceDomain;
    private FeedSectionLink section;
    private List<FeedSectionLink> relatedTopics;
    private FeedItem refersTo;
    private List<FeedItem> items;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return "status".equals(type);
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean isSectionCover() {
        return "sectionCover".equals(type);
    }

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isActivityItem() {
        return "activity".equals(type);
    }

    public boolean isNativeAd() {
        return "nativeAd".equals(type);
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(FeedItem refersTo) {
        this.refersTo = refersTo;
    }

    /**
     * The item at the end of the refersTo chain; the item itself when it refers to none.
     */
    public FeedItem findOriginal() {
        FeedItem item = this;
        while (item.refersTo != null && item.refersTo != this) {
            item = item.refersTo;
        }
        return item;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStrippedTitle() {
        return strip(title);
    }

    public String getExcerptText() {
        return excerptText;
    }

    public void setExcerptText(String excerptText) {
        this.excerptText = excerptText;
    }

    public String getStrippedExcerptText() {
        return strip(excerptText);
    }

    /**
     * The comments, likes and flips of the item, as the commentary request returns them.
     */
    public List<Commentary> getCommentary() {
        return commentary != null ? commentary : Collections.<Commentary>emptyList();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPlainText() {
        return strip(text);
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getAvailableImage() {
        return image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCustomizerVideoUrl() {
        return customizerVideoUrl;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    /**
     * For a section cover, the section it covers.
     */
    public FeedSectionLink getSection() {
        return section;
    }

    public void setSection(FeedSectionLink section) {
        this.section = section;
    }

    /**
     * For a section item, the section it opens.
     */
    public FeedSectionLink getDetailSectionLink() {
        return section;
    }

    public List<FeedSectionLink> getRelatedTopics() {
        return relatedTopics != null ? relatedTopics : Collections.<FeedSectionLink>emptyList();
    }

    public void setRelatedTopics(List<FeedSectionLink> relatedTopics) {
        this.relatedTopics = relatedTopics;
    }

    private static String strip(String html) {
        return html == null ? null : html.replaceAll("<[^>]*>", "").trim();
    }
}
