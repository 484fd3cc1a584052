package app.commentary

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/** What a new comment answers: the item itself ([Section], its header) or a comment on it ([Item]). */
sealed class MentionTarget {
  class Section(val section: HeaderSection) : MentionTarget()

  class Item(val commentary: Commentary, val item: FeedItem?) : MentionTarget()
}

/** The comment the reply button starts: a [Reply] to the picked target. */
sealed class NewCommentTarget {
  class Reply(val target: MentionTarget) : NewCommentTarget()
}

/** The state of the commentary sheet's comment writing. */
class CommentarySheetState {
  /** The comment being written. */
  var text by mutableStateOf(TextFieldValue())

  /** Whether a comment is being written: the input shows instead of the lists. */
  var isComposing by mutableStateOf(false)

  /** What the comment being written answers; null for a comment on the item. */
  var composeTarget by mutableStateOf<MentionTarget?>(null)

  /** The target picked in the lists (a comment, or the item's header) that the reply button answers. */
  var replyTarget by mutableStateOf<MentionTarget?>(null)

  /**
   * Whether the reply button starts a comment; false while the picked target asks for the
   * fediverse onboarding first (a fediverse comment while the user has no fediverse profile): the
   * button, faded, then shows it instead.
   */
  var isEnabledState by mutableStateOf(true)

  /** Whether the comment being written has any text: it can be posted. */
  val hasText = mutableStateOf(false)
}

/** The item as the sheet's header shows it: title, text (with mentions) and section links. */
class HeaderContent(val title: String?, val text: String?, val sectionLinks: List<ValidSectionLink>?)

/** The sections of the item: where it is from and what it is about. */
class HeaderSection(val sectionLinks: List<ValidSectionLink>?)

/**
 * The sheet's header: the item's [content], the [title] of its section and its [service].
 * [isFollowing] says whether the user follows its author; [isFollowingState] is the follow
 * toggle's onboarding state (as on the comment rows: a fediverse item while the user has no
 * fediverse profile).
 */
class HeaderSheet(
  val content: HeaderContent,
  val service: String?,
  val title: String?,
  val isFollowing: Boolean,
  val isFollowingState: Boolean,
)

/** The sheet's lists to choose from (comments, likes, flips), for [FeedFilterSet]. */
class FilterSource(val filters: List<Filter>) {
  class Filter(val title: String, val isSelected: Boolean, val onSelect: () -> Unit)
}

/** An action on the item or on a commentary row, for its menu. */
class CommentaryAction(val title: String, val onClick: () -> Unit)
