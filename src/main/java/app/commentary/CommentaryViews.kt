package app.commentary

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.service.FlipboardApp
import images.UserAvatar
import sectionlinks.SectionLinks

private val mentionPattern = Regex("@[\\w.@-]*\\w")

/** [text] with each "@username" in it a link: a tap gives [onMention] that account. */
@Composable
private fun MentionText(text: String, onMention: (Mention) -> Unit, fontWeight: FontWeight? = null) {
  val linkStyle = TextLinkStyles(SpanStyle(color = colorResource(R.color.brand_red)))
  val annotated = buildAnnotatedString {
    var at = 0
    for (match in mentionPattern.findAll(text)) {
      append(text.substring(at, match.range.first))
      val username = match.value.drop(1)
      val mention = Mention(username, username, null, "")
      withLink(LinkAnnotation.Clickable(match.value, linkStyle) { onMention(mention) }) { append(match.value) }
      at = match.range.last + 1
    }
    append(text.substring(at))
  }
  Text(annotated, style = MaterialTheme.typography.body2, fontWeight = fontWeight)
}

/** The author's name: a tap opens their profile (the comment's primary section link). */
@Composable
private fun AuthorName(comment: Commentary, onClick: () -> Unit) {
  Text(comment.authorDisplayName.orEmpty(), Modifier.clickable(onClick = onClick), style = MaterialTheme.typography.subtitle2)
}

/** The sheet's lists to choose from, as a row of chips: the selected one filled. */
@Composable
fun FeedFilterSet(filters: List<FilterSource.Filter>) {
  Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
    for (filter in filters) {
      val selected = Modifier.background(colorResource(R.color.brand_red).copy(alpha = 0.15f), RoundedCornerShape(16.dp))
      Text(
        filter.title,
        Modifier.padding(end = 8.dp).then(if (filter.isSelected) selected else Modifier)
          .clickable(onClick = filter.onSelect).padding(horizontal = 12.dp, vertical = 6.dp),
        fontWeight = if (filter.isSelected) FontWeight.Bold else null,
      )
    }
  }
}

object FeedFilterSet {
  /**
   * A row of the commentary: the author (avatar, or the service's [drawableRes] icon, name, and
   * [copyText]: where the account is), a comment's text with its mentions, and a follow button.
   * With [toggleVisible] the follow button is dimmed: it shows the fediverse onboarding. The menu
   * button (with [showMenuButton]) and a long tap on the row show [actions]. The server sends no
   * follower counts, so [showFollowerCount] shows nothing yet.
   */
  @OptIn(ExperimentalFoundationApi::class)
  @Composable
  fun renderCommentaryItem(
    commentary: Commentary,
    copyText: String,
    drawableRes: Int?,
    showDivider: Boolean,
    toggleVisible: Boolean,
    showMenuButton: Boolean,
    showFollowerCount: Boolean,
    isFollowing: Boolean,
    actions: List<CommentaryAction>,
    onSelect: () -> Unit,
    onFollow: () -> Unit,
    onSection: () -> Unit,
    onMention: (Mention) -> Unit,
  ) {
    var menuShown by remember { mutableStateOf(false) }
    Row(
      Modifier.fillMaxWidth().combinedClickable(onLongClick = { menuShown = actions.isNotEmpty() }, onClick = onSelect)
        .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
      if (drawableRes != null) {
        Icon(painterResource(drawableRes), contentDescription = null, Modifier.size(40.dp), tint = Color.Unspecified)
      } else {
        UserAvatar(40.dp, commentary.authorDisplayName.orEmpty(), commentary.authorImage?.url)
      }
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        AuthorName(commentary, onSection)
        Text(copyText, style = MaterialTheme.typography.caption)
        commentary.text?.let { MentionText(it, onMention) }
      }
      if (commentary.userId != FlipboardApp.getInstance().currentUser().uid) {
        TextButton(onFollow, Modifier.alpha(if (toggleVisible) 0.38f else 1f)) {
          Text(stringResource(if (isFollowing) R.string.following_button else R.string.follow_button))
        }
      }
      Box {
        if (showMenuButton) {
          IconButton({ menuShown = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.more_button)) }
        }
        ActionsMenu(menuShown, actions) { menuShown = false }
      }
    }
    if (showDivider) Divider(Modifier.padding(horizontal = 16.dp))
  }
}

@Composable
private fun ActionsMenu(expanded: Boolean, actions: List<CommentaryAction>, onDismiss: () -> Unit) {
  DropdownMenu(expanded, onDismiss) {
    for (action in actions) {
      DropdownMenuItem({ onDismiss(); action.onClick() }) { Text(action.title) }
    }
  }
}

/** The parts of the sheet's header. */
object CommentaryHeaders {
  /** The item's title, on top of the sheet while its lists scroll. */
  @Composable
  fun stickyHeader(content: HeaderContent) {
    Text(
      content.title.orEmpty(),
      Modifier.fillMaxWidth().background(MaterialTheme.colors.surface).padding(16.dp),
      style = MaterialTheme.typography.h6,
    )
  }

  /** The item's text, its mentions linked. */
  @Composable
  fun headerContent(data: HeaderContent, isLoading: Boolean, onMention: (Mention) -> Unit) {
    Box(Modifier.padding(horizontal = 16.dp).alpha(if (isLoading) 0.5f else 1f)) {
      data.text?.let { MentionText(it, onMention) }
    }
  }

  /**
   * The item's section: its icon and [title] (a tap opens the section), a follow button that opens
   * the author's profile, a comment button ([onSelect]) and the item's [actions] (like).
   */
  @Composable
  fun sectionItem(
    section: HeaderSection,
    title: String?,
    drawableRes: Int?,
    isLoading: Boolean,
    isFollowing: Boolean,
    isFollowingState: Boolean,
    actions: List<CommentaryAction>,
    onSelect: () -> Unit,
    onFollow: () -> Unit,
    onSection: () -> Unit,
    onMention: (Mention) -> Unit,
  ) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      drawableRes?.let { Icon(painterResource(it), contentDescription = null, Modifier.padding(8.dp).size(24.dp), tint = Color.Unspecified) }
      Box(Modifier.weight(1f).clickable(onClick = onSection).padding(8.dp)) {
        title?.let { MentionText(it, onMention, FontWeight.Bold) }
      }
      if (!section.sectionLinks.isNullOrEmpty()) {
        TextButton(onFollow, Modifier.alpha(if (isFollowingState) 0.38f else 1f)) {
          Text(stringResource(if (isFollowing) R.string.following_button else R.string.follow_button))
        }
      }
      for (action in actions) {
        TextButton(action.onClick, enabled = !isLoading) { Text(action.title) }
      }
      TextButton(onSelect) { Text(stringResource(R.string.comment_button)) }
    }
  }
}

@Composable
private fun CountHeader(text: String) {
  Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.Bold)
}

@Composable
fun LikesCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.likes_count, count, count))

@Composable
fun FlipsCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.flips_count, count, count))

@Composable
fun CommentCountHeader(count: Int) = CountHeader(pluralStringResource(R.plurals.comments_count, count, count))

@Composable
fun CommentsHeader(title: String) = CountHeader(title)

/** A comment in short: its author (a tap opens their profile) and its text. */
@Composable
fun CommentsListItem(comment: Commentary, onSectionLinkClick: (ValidSectionLink) -> Unit) {
  Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
    AuthorName(comment) { comment.sectionLinks?.let(SectionLinks::primary)?.let(onSectionLinkClick) }
    Text(comment.text.orEmpty(), style = MaterialTheme.typography.body2)
  }
}

/** The comment being answered, with the reply [text] written so far under it. */
@Composable
fun CommentWithTextItem(comment: Commentary, text: TextFieldValue, onSectionLinkClick: (ValidSectionLink) -> Unit) {
  Column {
    CommentsListItem(comment, onSectionLinkClick)
    if (text.text.isNotEmpty()) {
      Text(
        stringResource(R.string.your_reply_format, text.text),
        Modifier.padding(start = 32.dp, end = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.caption,
      )
    }
  }
}
