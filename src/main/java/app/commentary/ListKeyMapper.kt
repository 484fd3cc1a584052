package app.commentary

class ListKeyMapper(
    private val block: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    fun mapKeyAt(index: Int): Any? = block(items[index])

    /**
     * index must be a Number and is truncated, so 2.9 maps key 2. Anything else throws
     * ClassCastException.
     */
    override fun invoke(index: Any?): Any? = mapKeyAt((index as Number).toInt())
}
