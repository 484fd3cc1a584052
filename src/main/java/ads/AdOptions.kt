package ads

/** How a page's ads are requested. */
class AdOptions
