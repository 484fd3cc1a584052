package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;

public final class SectionFilters {
    private SectionFilters() {
    }

    /**
     * An item is named by the filter when its source domain or one of its topics is a term. An
     * including filter matches the named items, an excluding one the others. Anything that is not
     * a feed item is never filtered out.
     */
    public static boolean matches(FeedFilter filter, Object obj) {
        if (!(obj instanceof FeedItem)) {
            return true;
        }
        FeedItem item = (FeedItem) obj;
        boolean named = false;
        for (String term : filter.terms) {
            if (term.equalsIgnoreCase(item.getSourceDomain())) {
                named = true;
            }
            for (FeedSectionLink topic : item.getRelatedTopics()) {
                named |= term.equals(topic.remoteid);
            }
        }
        return named != filter.exclude;
    }
}
