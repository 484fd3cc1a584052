/*
 * A mention callback that ignores its argument and always returns null.
 */
package app.commentary

object NoOpMentionCallback : (Any?) -> Nothing? {
    override fun invoke(mention: Any?): Nothing? = null
}
