package adutil

/** The brand-safety targeting of the page around an ad slot. */
typealias BrandSafetyKeys = board.BrandSafetyTargetingKeys
