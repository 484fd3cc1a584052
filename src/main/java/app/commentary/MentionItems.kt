/*
 * Renders one mention suggestion by index, resolving a display name from its service and URL host
 * and choosing a fallback icon. Selecting it goes to a MentionSelectHandler, which inserts the
 * mention and then opens the mention section through the presenter.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Mention
import com.flipboard.mentions.MentionItem
import flipboard.core.R
import flipboard.service.FlipboardApp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class MentionItems(
    private val mentions: List<Mention>,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun LazyItemScope.renderMentionItem(index: Int) {
        val mention = mentions[index]
        // An unparseable URL makes toHttpUrlOrNull return null, so serviceDisplayName then gets a
        // null host. Only the service value "activity" gets the fediverse fallback icon; every
        // other service passes null.
        MentionItem(
            modifier = Modifier,
            mention = mention,
            displayName = FlipboardApp.getInstance().serviceDisplayName(
                mention.service,
                mention.url.toHttpUrlOrNull()?.host,
            ),
            fallbackIconRes = if (mention.service == "activity") R.drawable.ic_service_fediverse else null,
            onMentionSelect = MentionSelectHandler(presenter),
        )
    }
}
