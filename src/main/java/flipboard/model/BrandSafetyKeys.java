package flipboard.model;

import java.util.List;

/** The brand-safety keys the server gives for an ad: the kinds of content it must not stand beside. */
public class BrandSafetyKeys {
    public List<String> keys;
}
