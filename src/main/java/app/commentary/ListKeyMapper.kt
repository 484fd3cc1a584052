package app.commentary

class ListKeyMapper(
    private val block: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    fun mapKeyAt(index: Int): Any? = block(items[index])

    /**
     * p1 must be a Number and is truncated, so 2.9 maps key 2. Anything else throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = mapKeyAt((p1 as Number).toInt())
}
