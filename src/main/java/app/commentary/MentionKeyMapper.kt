/*
 * Maps a lazy-list index to the key keyOf gives for the mention at that position; the index must
 * lie within items.
 */
package app.commentary

import com.flipboard.data.models.Mention

internal class MentionKeyMapper(
    private val keyOf: (Mention) -> Any?,
    private val items: List<Mention>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
