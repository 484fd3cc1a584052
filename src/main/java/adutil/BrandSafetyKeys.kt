package adutil

/** The brand-safety targeting of the page around an ad slot: key to values, sent with the request. */
class BrandSafetyKeys(val keys: Map<String, List<String>> = emptyMap())
