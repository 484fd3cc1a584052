package flipboard.service;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import vc.l_2;

/**
 * Wraps an l_2 filter as a Predicate so section filtering can be used wherever a Predicate is
 * expected.
 */
public final class FeedFilterPredicate implements Predicate {
    public final l_2 filter;

    public FeedFilterPredicate(l_2 filter) {
        this.filter = filter;
    }

    /**
     * These delegate to the shared default helpers, so composed predicates still end up calling
     * test below.
     */
    public Predicate<Object> and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate<Object> negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate<Object> or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }

    @Override
    public final boolean test(Object obj) {
        return SectionFilters.matches(this.filter, obj);
    }
}
