package j$.util.function;

import java.util.function.Predicate;

/**
 * The default methods of Predicate as statics, for classes that implement them by handing on.
 */
public final class Predicate$_CC {
    private Predicate$_CC() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Predicate $default$and(Predicate self, Predicate other) {
        return value -> self.test(value) && other.test(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Predicate $default$negate(Predicate self) {
        return value -> !self.test(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Predicate $default$or(Predicate self, Predicate other) {
        return value -> self.test(value) || other.test(value);
    }
}
