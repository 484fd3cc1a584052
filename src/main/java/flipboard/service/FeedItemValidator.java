/*
 * Decides whether a feed item has the content its type needs before it is used. validate walks an
 * if-else chain where the first matching defect logs, reports a non-fatal error with the item's
 * JSON when reporting is on, and returns false; groups return their own result and any item
 * matching no defect is valid. Native ads, activity items, group children and status originals are
 * checked recursively through isValid. The class also holds static counters that reportUsageStats
 * drains into usage events and resets.
 */
package flipboard.service;

import flipboard.json.JsonUtil;
import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log2;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.ads.CrashReporter;
import common.CollectionUtil;

public class FeedItemValidator {

    public static final List<String> itemTypes = CollectionUtil.listOf(new String[]{
            "post",
            "status",
            "image",
            "video",
            "album",
            "audio",
            "section",
            "sectionCover"});

    public static final List<String> pageboxTypes = CollectionUtil.listOf(new String[]{
            "pageboxList",
            "pageboxGrid",
            "pageboxAddService",
            "pageboxCreateAccount",
            "pageboxFindFriends",
            "pageboxCarousel",
            "pageboxCompleteProfile"});
    /**
     * Atomic so increments and the read-and-reset in reportUsage do not lose counts when they
     * happen concurrently.
     */
    public static final AtomicInteger preloadedUseCount = new AtomicInteger();
    public static final AtomicLong preloadedItemCount = new AtomicLong();
    public static final AtomicInteger shareImageUseCount = new AtomicInteger();
    public static final AtomicLong shareImageItemCount = new AtomicLong();

    public static FeedItem unwrapActivity(FeedItem item) {
        // Activity items wrap another item; this returns the wrapped item, which may be null, and
        // passes null or non-activity items through.
        if (item != null && item.isActivityItem()) {
            return item.getRefersTo();
        }
        return item;
    }

    private static boolean isOriginalValid(FeedItem item) {
        FeedItem original = item.findOriginal();
        // findOriginal can return the item itself; the identity check stops isValid from
        // re-entering the status branch on the same item and recursing without end.
        return original != item && isValid(original);
    }


    public static boolean isValid(FeedItem item) {
        // Always reports, and so do the recursive checks, since they all go through this method.
        return validate(item, true);
    }

    private static boolean validate(FeedItem item, boolean report) {
        if (item == null) {
            return false;
        }
        // A status passes this branch if it has plain text, a non-empty URL list, or a valid
        // original; passing only moves it on to the later branches.
        if (item.isStatus() && item.getPlainText() == null && (item.getUrls() == null || item.getUrls().isEmpty()) && !isOriginalValid(item)) {
            Log2.log.info("Got empty status update");
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("empty_status"), JsonUtil.toJson(item));
            }
        } else if (item.isPost() && ((item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty()) && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty()))) {
            Log2.log.info("Got invalid post item");
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_post_item"), JsonUtil.toJson(item));
            }
        } else if (item.isImage() && item.getAvailableImage() == null) {
            Log2.log.info("Got empty image");
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("empty_image"), JsonUtil.toJson(item));
            }
        } else if (item.isVideo() && (item.getCustomizerVideoUrl() == null && item.getVideoUrl() == null)) {
            Log2.log.info("Got invalid video");
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_video"), JsonUtil.toJson(item));
            }
        } else if (item.isSection() && item.getDetailSectionLink() == null) {
            Log2.log.info("Got invalid section link");
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("empty_section_link"), JsonUtil.toJson(item));
            }
        } else if (item.isNativeAd() && !isValid(item.getRefersTo())) {
            // Native ads are only logged here, never reported, even when report is true.
            Log2.log.info("Got invalid native ad");
        } else if (item.isSectionCover() && !isValidSectionCover(item)) {
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_section_cover_item"), JsonUtil.toJson(item));
            }
            Log2.log.info("Got invalid section cover item");
        } else if (item.isActivityItem() && !isValid(item.getRefersTo())) {
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_activity_item"), JsonUtil.toJson(item));
            }
            Log2.log.info("Got invalid section cover item");
        } else if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_album_item"), JsonUtil.toJson(item));
            }
            Log2.log.info("Got invalid album item");
        } else if (item.isGroup()) {
            // A group is valid only with a non-empty child list, no nested group and every child
            // valid; for children [valid post, null], isValid(null) is false so the group is
            // invalid.
            boolean valid = false;
            if (item.getItems() != null && !item.getItems().isEmpty()) {
                valid = true;
                for (FeedItem child : item.getItems()) {
                    if (child != null && child.isGroup()) {
                        Log2.log.info("Got group item within group item");
                        // A nested group ends the loop at once, while an invalid plain child does
                        // not, so every remaining child is still validated and reported.
                        valid = false;
                        break;
                    } else {
                        valid &= isValid(child);
                    }
                }
            }
            // Unlike the other branches, the log line here is written only when reporting.
            if (!valid && report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("invalid_franchise_item"), JsonUtil.toJson(item));
                Log2.log.info("Got invalid franchise item");
            }
            return valid;
        } else if (item.getItems() != null && item.getItems().contains(null)) {
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("null_child_item"), JsonUtil.toJson(item));
            }
            Log2.log.info("Got item with sub items containing null");
        } else if (item.isActivityItem() && item.getRefersTo() == null) {
            if (report) {
                CrashReporter.logNonFatal(new IllegalArgumentException("activity_item_null_refersTo"), JsonUtil.toJson(item));
            }
        } else {
            return true;
        }
        // Every defect branch except the group branch ends here.
        return false;
    }

    private static boolean isValidSectionCover(FeedItem sectionCover) {
        return sectionCover.isSectionCover() && sectionCover.getSection() != null && sectionCover.getSection().remoteid != null;
    }

    private static void reportUsage(UsageEvent.EventAction eventAction, AtomicInteger numberOfViews, AtomicLong itemCount, String displayStyle) {
        // Reads and zeroes the view count; the item count is read and zeroed only when views were
        // recorded, so items counted with no views carry into the next report.
        int numViews = numberOfViews.getAndSet(0);
        if (numViews > 0) {
            UsageEvent eventLog = UsageEvent.create(eventAction, UsageEvent.EventCategory.general);
            eventLog.set(UsageEvent.CommonEventData.display_style, displayStyle);
            // Example: 3 views and 12 items give one event with number_items 12 and view_count 3,
            // and both counters go back to 0.
            eventLog.set(UsageEvent.CommonEventData.number_items, itemCount.getAndSet(0));
            eventLog.set(UsageEvent.CommonEventData.view_count, numViews);
            eventLog.submit();
        }
    }

    public static void reportUsageStats() {
        reportUsage(UsageEvent.EventAction.use_preloaded_data, preloadedUseCount, preloadedItemCount, null);
        reportUsage(UsageEvent.EventAction.share_image_data, shareImageUseCount, shareImageItemCount, null);
    }
}
