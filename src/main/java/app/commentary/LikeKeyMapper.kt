/*
 * Maps a lazy-list index to the key keyOf gives for the comment at that position; the index must
 * lie within items.
 */
package app.commentary

import com.flipboard.data.models.Commentary

internal class LikeKeyMapper(
    private val keyOf: (Commentary) -> Any?,
    private val items: List<Commentary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
