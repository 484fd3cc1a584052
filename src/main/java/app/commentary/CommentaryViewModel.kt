package app.commentary

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.MentionLink
import flipboard.service.Config
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import mappers.CommentaryMapper
import model.MentionsString
import sectionlinks.SectionLinks

/**
 * The commentary of one item: its comments, likes and flips from the server, posting a comment or
 * a reply, following their authors, liking the item, and removing, blocking and reporting (each
 * after a [confirmation]).
 */
class CommentaryViewModel : ViewModel() {
  enum class Tab { Comments, Likes, Flips }

  enum class Confirmation { RemoveComment, BlockUser, ReportAuthor }

  private val app get() = FlipboardApp.getInstance()
  private val api get() = app.getApiClient().api()
  private val subscriptions = CompositeDisposable()
  private val followed = mutableStateMapOf<String, Boolean>()

  val sheetState = CommentarySheetState()
  lateinit var item: FeedItem
    private set
  var isLoading by mutableStateOf(true)
    private set
  var tab by mutableStateOf(Tab.Comments)
  val comments = mutableStateOf(emptyList<Commentary>())
  val likes = mutableStateOf(emptyList<Commentary>())
  val flips = mutableStateOf(emptyList<Commentary>())

  /** The confirmation asked for and the commentary it is about; null when none is asked. */
  var confirmation by mutableStateOf<Pair<Confirmation, Commentary>?>(null)

  /** Why the server thinks the comment being posted may hurt; null unless it asks to confirm. */
  var toxicReason by mutableStateOf<String?>(null)
    private set

  /** A message for the user, shown once. */
  var message by mutableStateOf<Int?>(null)

  /** The argument of the toxic-comment confirmation's message: the community guidelines' address. */
  val toxicCommentMessageArg: () -> Any = { Config.current().communityGuidelinesURLString.orEmpty() }

  val isLiked: Boolean get() = likes.value.any { it.userId == app.currentUser().uid }

  /** Shows the commentary of [item]: loads it once per view model. */
  fun start(item: FeedItem) {
    if (::item.isInitialized) return
    this.item = item
    load()
  }

  fun load() {
    subscriptions.add(api.fetchCommentary(listOf(item.id), true).run()
      .subscribe({ result ->
        val all = result.items?.firstOrNull()?.commentary.orEmpty()
        all.forEach { c -> c.userid?.let { followed[it] = c.authorFollowed } }
        fun ofType(type: String) = all.filter { it.type == type }.map { CommentaryMapper.toCommentary(it).copy(item = item) }
        comments.value = ofType("comment")
        likes.value = ofType("like")
        flips.value = ofType("share")
        isLoading = false
      }, { fail(R.string.commentary_load_failed) }))
  }

  /** The actions of the header (liking the item) or of the row of [commentary]. */
  fun buildActions(context: Context, isHeader: Boolean, commentary: Commentary?): List<CommentaryAction> = when {
    isHeader -> listOf(CommentaryAction(context.getString(if (isLiked) R.string.unlike_button else R.string.like_button), ::toggleLike))
    commentary == null -> emptyList()
    commentary.userId == app.currentUser().uid -> if (commentary in comments.value) listOf(ask(context, R.string.remove_comment_button, Confirmation.RemoveComment, commentary)) else emptyList()
    else -> listOf(ask(context, R.string.block_user_button, Confirmation.BlockUser, commentary), ask(context, R.string.report_author_button, Confirmation.ReportAuthor, commentary))
  }

  private fun ask(context: Context, @StringRes title: Int, confirmation: Confirmation, commentary: Commentary) =
    CommentaryAction(context.getString(title)) { this.confirmation = confirmation to commentary }

  /** Whether the user follows the author of the commentary with [id]. */
  fun isFollowing(id: String): Boolean = byId(id)?.userId?.let { followed[it] } == true

  /** Whether the user follows the author whose profile [link] is, as far as the commentary tells. */
  fun isFollowing(link: ValidSectionLink?): Boolean =
    link != null && (comments.value + likes.value + flips.value).any { it.userId != null && followed[it.userId] == true && it.sectionLinks?.let(SectionLinks::primary) == link }

  /** Follows (or unfollows) the author of the commentary with [id]. */
  fun setFollowed(id: String, followed: Boolean) {
    val commentary = byId(id) ?: return
    val userId = commentary.userId ?: return
    this.followed[userId] = followed
    val call = if (followed) api.followUsers(listOf(userId), commentary.service, null) else api.unfollowUsers(listOf(userId), commentary.service, null)
    subscriptions.add(call.run().subscribe({ if (!it.success) fail(R.string.follow_failed) { this.followed[userId] = !followed } }, {
      fail(R.string.follow_failed) { this.followed[userId] = !followed }
    }))
  }

  private fun byId(id: String) = (comments.value + likes.value + flips.value).find { it.id == id }

  fun toggleLike() {
    val call = if (isLiked) api.unlikeItem(item.id) else api.likeItem(item.id)
    subscriptions.add(call.run().subscribe({ if (it.success) load() else fail(R.string.like_failed) }, { fail(R.string.like_failed) }))
  }

  /** Starts writing a comment: a reply to [target] (a comment), or a comment on the item. */
  fun startComposing(target: MentionTarget?) {
    sheetState.composeTarget = target
    sheetState.text = TextFieldValue()
    sheetState.hasText.value = false
    sheetState.isComposing = true
  }

  fun stopComposing() {
    sheetState.isComposing = false
    sheetState.composeTarget = null
    toxicReason = null
  }

  /** Back to the comment input after a mention was picked: it shows [value], the text with the mention. */
  fun openMentionSection(value: TextFieldValue) {
    sheetState.text = value
    sheetState.hasText.value = value.text.isNotEmpty()
  }

  /**
   * Posts [mentions]' text with its mentions, as a reply to the comment being answered. The server
   * may find it hurtful: it is then posted only with [force] (after the toxic-comment
   * confirmation). [onPosted] runs once it is posted.
   */
  fun post(mentions: MentionsString, force: Boolean, onPosted: () -> Unit) {
    toxicReason = null
    val parent = (sheetState.composeTarget as? MentionTarget.Item)?.commentary?.id
    val links = mentions.spans.map { span ->
      MentionLink().apply { userid = span.mention.username; service = span.mention.service; start = span.start; length = span.end - span.start }
    }
    subscriptions.add(api.postReply(item.id, mentions.text, links, parent, force).run().subscribe({ result ->
      when {
        result.success -> {
          stopComposing()
          onPosted()
          load()
        }
        result.errorcode == TOXIC_COMMENT -> toxicReason = result.errormessage.orEmpty()
        else -> fail(R.string.comment_post_failed)
      }
    }, { fail(R.string.comment_post_failed) }))
  }

  fun dismissToxicComment() {
    toxicReason = null
  }

  /** Does what the [confirmation] asked for: removes the comment, blocks or reports its author. */
  fun confirm() {
    val (kind, commentary) = confirmation ?: return
    confirmation = null
    val call: Observable<Boolean> = when (kind) {
      Confirmation.RemoveComment -> api.removeReply(commentary.id, item.id).map { it.success }
      Confirmation.BlockUser -> api.blockUsers(listOf(commentary.userId), commentary.service).map { it.success }
      Confirmation.ReportAuthor -> api.reportUser(commentary.userId, item.section?.remoteid).map { it.success }
    }
    val done = when (kind) {
      Confirmation.RemoveComment -> R.string.comment_removed
      Confirmation.BlockUser -> R.string.user_blocked
      Confirmation.ReportAuthor -> R.string.author_reported
    }
    subscriptions.add(call.run().subscribe({ success ->
      if (success) {
        message = done
        load()
      } else {
        fail(R.string.moderation_failed)
      }
    }, { fail(R.string.moderation_failed) }))
  }

  private fun fail(@StringRes text: Int, undo: () -> Unit = {}) {
    undo()
    isLoading = false
    message = text
  }

  private fun <T : Any> Observable<T>.run(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

  override fun onCleared() = subscriptions.dispose()

  companion object {
    /** The server's error code for a comment it finds hurtful. */
    const val TOXIC_COMMENT = "toxic_comment"
  }
}
