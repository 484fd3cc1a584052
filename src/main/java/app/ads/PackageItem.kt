package app.ads

/**
 * An entry of a package (a curated group of items).
 */
open class PackageItem
