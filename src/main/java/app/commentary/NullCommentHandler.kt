/*
 * Function object that ignores its argument and returns null for any input.
 */
package app.commentary

private object NullCommentHandler : (Any?) -> Any? {
    override fun invoke(comment: Any?): Any? = null
}
