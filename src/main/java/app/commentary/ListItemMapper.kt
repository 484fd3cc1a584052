package app.commentary

class ListItemMapper(
    private val block: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    fun mapItemAt(index: Int): Any? = block(items[index])

    /**
     * p1 must be a Number and is truncated, so 2.9 maps item 2. Anything else throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = mapItemAt((p1 as Number).toInt())
}
