/*
 * Function object that ignores its argument and returns null for any input.
 */
package app.commentary

private object NullLinkHandler : (Any?) -> Any? {
    override fun invoke(_link: Any?): Any? = null
}
