package flipboard.service;

import java.util.function.Predicate;

/**
 * Wraps a FeedFilter as a Predicate so section filtering can be used wherever a Predicate is
 * expected.
 */
public final class FeedFilterPredicate implements Predicate {
    public final FeedFilter filter;

    public FeedFilterPredicate(FeedFilter filter) {
        this.filter = filter;
    }

    /**
     * These hand on to Predicate's default methods, so composed predicates still end up calling
     * test below.
     */
    public Predicate<Object> and(Predicate other) {
        return Predicate.super.and(other);
    }

    public Predicate<Object> negate() {
        return Predicate.super.negate();
    }

    public Predicate<Object> or(Predicate other) {
        return Predicate.super.or(other);
    }

    @Override
    public final boolean test(Object obj) {
        return SectionFilters.matches(this.filter, obj);
    }
}
