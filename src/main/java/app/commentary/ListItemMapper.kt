package app.commentary

class ListItemMapper(
    private val block: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    fun mapItemAt(index: Int): Any? = block(items[index])

    /**
     * index must be a Number and is truncated, so 2.9 maps item 2. Anything else throws
     * ClassCastException.
     */
    override fun invoke(index: Any?): Any? = mapItemAt((index as Number).toInt())
}
