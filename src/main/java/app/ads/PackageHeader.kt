/*
 * A package list item that carries only a keyword string.
 */
package app.ads

class PackageHeader(val keyword: String) : PackageItem()
