package flipboard.service;

import java.util.List;

/**
 * A section's feed filter: the terms (source domains or topic ids) it names, and whether items
 * with them are the ones kept or the ones left out.
 */
public class FeedFilter {
    public final List<String> terms;
    public final boolean exclude;

    public FeedFilter(List<String> terms, boolean exclude) {
        this.terms = terms;
        this.exclude = exclude;
    }
}
