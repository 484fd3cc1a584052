/*
 * Formats strings with Java's format syntax.
 */
package toolbox

object Strings {
  /**
   * Uses the device's default locale; a missing argument throws.
   */
  fun format(format: String, vararg args: Any?): String = String.format(format, *args)
}
