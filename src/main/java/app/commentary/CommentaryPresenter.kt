/*
 * Drives the commentary sheet shown in the bridge activity. show serializes the item into an
 * intent and waits for a result once, and fromIntent rebuilds the presenter from that intent
 * inside the activity. The presenter reads and writes two view models: one holds the item,
 * comments, likes, flips, tabs and composing state, and the other holds the mention text and
 * suggestions. The sheet switches between the lists and a composer. Opening a section sends it
 * back as the activity's result, and hiding the sheet finishes the activity.
 */
package app.commentary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.ComposeBridgeScreen
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsRepository
import com.flipboard.mentions.MentionsViewModel
import com.flipboard.mentions.state.MentionsState
import dialogs.ConfirmationDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.FediverseOnboarding
import flipboard.json.JsonUtil
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import sectionlinks.SectionLinks
import toast.ToastHelper

/**
 * The commentary sheet of an item, a bottom sheet in [ComposeBridgeActivity]: the item's header,
 * its comments, likes and flips, and writing a comment or a reply with mentions. Opening a section
 * (a profile, a mentioned account, the item's section) closes the sheet and hands the link to the
 * screen that opened it (see [show]).
 */
class CommentaryPresenter(
  private val activity: FlipboardActivity,
  item: FeedItem,
) : ComposeBridgePresenter {
  /**
   * Both view models are built through ViewModelLazy. The mentions one uses the companion's
   * factory.
   */
  private val commentaryViewModel: CommentaryViewModel by ViewModelLazy(
    CommentaryViewModel::class, ActivityStoreProvider(activity), ActivityFactoryProvider(activity), ActivityExtrasProvider(null, activity),
  )
  private val mentionsViewModel: MentionsViewModel by ViewModelLazy(
    MentionsViewModel::class, OwnerStoreProvider(activity), { mentionsFactory }, OwnerExtrasProvider(null, activity),
  )
  /**
   * Shared by the comment input and the coroutine that focuses it when the composer opens.
   */
  private val focusRequester = FocusRequester()

  init {
    // Starting here makes the commentary view model exist from the moment the presenter is built.
    commentaryViewModel.start(item)
  }

  fun commentaryViewModelOf(): CommentaryViewModel = commentaryViewModel

  fun mentionViewModelOf(): MentionsViewModel = mentionsViewModel

  /** Closes the sheet and hands [link] to the screen that opened it, which opens the section. */
  fun openSectionLink(link: ValidSectionLink) {
    // The link travels as JSON under EXTRA_SECTION_LINK, which is the key the callback registered
    // in show reads back.
    activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SECTION_LINK, JsonUtil.toJson(link)))
    activity.finish()
  }

  /** A comment, or the item's header, was picked: a reply to it starts (or the fediverse onboarding shows). */
  private fun selectTarget(target: MentionTarget, needsOnboarding: Boolean) {
    commentaryViewModel.sheetState.replyTarget = target
    // The input is enabled only when no onboarding is needed. In that case startComment shows the
    // onboarding and returns without composing.
    commentaryViewModel.sheetState.isEnabledState = !needsOnboarding
    startComment(NewCommentTarget.Reply(target), needsOnboarding)
  }

  /** Starts writing a comment on the item, or a reply to the comment [target] names. */
  private fun startComment(target: NewCommentTarget?, needsOnboarding: Boolean) {
    if (needsOnboarding) {
      FediverseOnboarding.show(activity)
      return
    }
    // Only a reply aimed at a comment gives a replyTo. Any other target, including null, means a
    // new comment on the item.
    val replyTo = (target as? NewCommentTarget.Reply)?.target as? MentionTarget.Item
    // Example: answering a comment whose service is "activity" sets up mentions for "activity"; a
    // new comment or any other reply uses "flipboard".
    mentionsViewModel.initialize(if (replyTo?.commentary?.service == "activity") "activity" else "flipboard")
    commentaryViewModel.startComposing(replyTo)
  }

  private fun post(force: Boolean) {
    // force is true only from the toxic-comment dialog's "post anyway". The callback resets the
    // reply target, re-enables the input and clears the mentions.
    commentaryViewModel.post(mentionsViewModel.mentionsStringState.value, force) {
      commentaryViewModel.sheetState.replyTarget = null
      commentaryViewModel.sheetState.isEnabledState = true
      mentionsViewModel.clear()
    }
  }

  @OptIn(ExperimentalMaterialApi::class)
  @Composable
  override fun ContentView() {
    val vm = commentaryViewModel
    // The sheet opens fully expanded with no half-open stop, so a swipe down goes straight to
    // Hidden.
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Expanded, skipHalfExpanded = true)
    LaunchedEffect(sheetState) {
      // Hidden means the sheet was dismissed, so the whole activity is closed.
      snapshotFlow { sheetState.currentValue }.collect { if (it == ModalBottomSheetValue.Hidden) activity.finish() }
    }
    // Active only while composing, where back leaves the composer instead of closing the sheet.
    BackHandler(vm.sheetState.isComposing) { vm.stopComposing() }
    // Everything lives in the sheet; the screen behind it is empty.
    ModalBottomSheetLayout(sheetContent = { Sheet() }, sheetState = sheetState) {}
    Dialogs()
    vm.message?.let { message ->
      LaunchedEffect(message) {
        ToastHelper.showToast(activity, message)
        vm.message = null
      }
    }
  }

  @OptIn(ExperimentalFoundationApi::class)
  @Composable
  private fun Sheet() {
    val vm = commentaryViewModel
    val state = vm.sheetState
    val item = vm.item
    // The item's own section comes first, then any related topics that convert to links.
    val links = listOfNotNull(item.section?.toValidSectionLink()) + item.relatedTopics.mapNotNull { it.toValidSectionLink() }
    val primary = SectionLinks.primary(links)
    // The item model carries no service yet, so the header is the app's own.
    val header = HeaderSheet(HeaderContent(item.title, item.plainText ?: item.strippedExcerptText, links), null, primary?.title, vm.isFollowing(primary), false)
    // Remembered so the same flow is collected across recompositions; it starts as an empty list.
    val suggestions by remember { mentionsViewModel.suggestions }.collectAsState(emptyList())
    Box(Modifier.fillMaxWidth().fillMaxHeight(0.9f)) {
      LazyColumn {
        stickyHeader { StickyHeaderRenderer(header).renderStickyHeader(this) }
        // While composing, the composer replaces the header, tabs and lists.
        if (state.isComposing) composeItems(state, suggestions) else listItems(header, HeaderSection(links))
      }
      AnimatedVisibility(!state.isComposing, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
        // The button hands back whether composing is enabled; a disabled state means onboarding is
        // needed.
        with(MentionSheetButton(state) { target, enabled -> startComment(target, !enabled) }) { renderVisibility() }
      }
    }
  }

  private fun LazyListScope.listItems(header: HeaderSheet, section: HeaderSection) {
    val vm = commentaryViewModel
    item { HeaderSheetItemRenderer(header, vm.isLoading, this@CommentaryPresenter).renderHeader(this) }
    item { HeaderSheetActionsRenderer(section, header, vm.isLoading, this@CommentaryPresenter, ::selectTarget).renderHeaderSheetItem(this) }
    item(content = CommentaryLambdas.dividerItem)
    item { with(CommentsSheetItem(filterSource())) { renderItem() } }
    // While loading, only a loading row follows the tabs. The return also skips the closing
    // spacer.
    if (vm.isLoading) {
      item(content = CommentaryLambdas.loadingItem)
      return
    }
    when (vm.tab) {
      CommentaryViewModel.Tab.Comments -> {
        // Comments from the "activity" service go under their own header after the rest. The count
        // shows only the others.
        val (fediverse, own) = vm.comments.value.partition { it.service == "activity" }
        if (own.isEmpty()) item(content = CommentaryLambdas.sectionSpacerItem) else item { CommentCountHeader(own.size) }
        rows(own, CommentKeyMapper(Commentary::id, own))
        if (fediverse.isNotEmpty()) {
          item(content = CommentaryLambdas.fediverseHeaderItem)
          rows(fediverse, CommentKeyMapper(Commentary::id, fediverse))
        }
        // The reply field shows only when there are no comments of either kind.
        if (vm.comments.value.isEmpty()) item(content = CommentaryLambdas.replyFieldItem)
      }
      CommentaryViewModel.Tab.Likes -> {
        item { with(LikesSheetItem(vm.likes)) { renderItem() } }
        rows(vm.likes.value, LikeKeyMapper(Commentary::id, vm.likes.value))
      }
      CommentaryViewModel.Tab.Flips -> {
        item { with(FlipsSheetItem(vm.flips)) { renderItem() } }
        rows(vm.flips.value, FlipKeyMapper(Commentary::id, vm.flips.value))
      }
    }
    item(content = CommentaryLambdas.largeSpacerItem)
  }

  private fun LazyListScope.rows(list: List<Commentary>, key: (Int) -> Any?) {
    val renderer = CommentaryItemRenderer(list, true, this@CommentaryPresenter, ::selectTarget)
    // Rows are keyed by comment id, falling back to the position when the mapper returns no id.
    items(list.size, key = { key(it) ?: it }) { renderer.renderItem(this, it) }
  }

  private fun filterSource(): FilterSource {
    val vm = commentaryViewModel
    // One filter per tab in enum order. Picking one sets the tab, and the list is rebuilt for it.
    return FilterSource(CommentaryViewModel.Tab.entries.map { tab ->
      val title = when (tab) {
        CommentaryViewModel.Tab.Comments -> activity.getString(R.string.comments_tab)
        CommentaryViewModel.Tab.Likes -> activity.getString(R.string.likes_tab)
        CommentaryViewModel.Tab.Flips -> activity.getString(R.string.flips_tab)
      }
      FilterSource.Filter(title, vm.tab == tab) { vm.tab = tab }
    })
  }

  private fun LazyListScope.composeItems(state: CommentarySheetState, suggestions: List<Mention>) {
    // A target of kind Item means a reply to that comment; otherwise the composer writes a new
    // comment.
    val target = state.composeTarget as? MentionTarget.Item
    item {
      Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
          if (target != null) stringResource(R.string.reply_to_format, target.commentary.authorDisplayName.orEmpty()) else stringResource(R.string.new_comment_title),
          Modifier.weight(1f).padding(8.dp),
          style = MaterialTheme.typography.subtitle1,
        )
        TextButton(commentaryViewModel::stopComposing) { Text(stringResource(R.string.cancel_button)) }
        // Post stays disabled until there is text.
        TextButton({ post(false) }, enabled = state.hasText.value) { Text(stringResource(R.string.post_button)) }
      }
    }
    if (target != null) {
      val answered = listOf(target.commentary)
      item { with(CommentWithTextItems(answered, state, this@CommentaryPresenter)) { renderCommentItem(0) } }
    } else {
      // For a new comment, only the last three comments are shown for context. Example: with five
      // comments, the third to fifth show.
      val recent = commentaryViewModel.comments.value.takeLast(RECENT_COMMENTS)
      items(recent.size, key = { CommentKeyMapper(Commentary::id, recent)(it) ?: it }) {
        with(CommentItems(recent, this@CommentaryPresenter)) { renderCommentItem(it) }
      }
    }
    item(content = CommentaryLambdas.spacerItem)
    item {
      val input = NewCommentSheetInput(
        focusRequester,
        MentionsState(mentionsViewModel.mentionsStringState),
        state.text,
        { value ->
          mentionsViewModel.onMentionInputTextUpdated(value)
          // The field takes the text back from the mentions view model after it has handled the
          // input, not the raw value typed.
          state.text = mentionsViewModel.textFieldValueState.value
        },
        state.text.text.isEmpty(),
        state.hasText,
      )
      with(input) { renderInput() }
      // Keyed on Unit, so focus is asked for once when the input first composes.
      LaunchedEffect(Unit, FocusRequestCoroutine(focusRequester))
    }
    // Suggestions are keyed by username, falling back to the position.
    items(suggestions.size, key = { MentionKeyMapper(Mention::username, suggestions)(it) ?: it }) {
      with(MentionItems(suggestions, this@CommentaryPresenter)) { renderMentionItem(it) }
    }
  }

  @Composable
  private fun Dialogs() {
    val vm = commentaryViewModel
    // The kind picks the title, message and button. Confirm hands control to the view model, and
    // dismiss only clears the request.
    vm.confirmation?.let { (kind, _) ->
      val (title, text, button) = when (kind) {
        CommentaryViewModel.Confirmation.RemoveComment ->
          Triple(CommentaryLambdas.confirmPrompt, CommentaryLambdas.removeCommentMessage, R.string.remove_comment_button)
        CommentaryViewModel.Confirmation.BlockUser ->
          Triple(CommentaryLambdas.confirmPromptSecond, CommentaryLambdas.blockUserMessage, R.string.block_user_button)
        CommentaryViewModel.Confirmation.ReportAuthor ->
          Triple(CommentaryLambdas.confirmPromptThird, CommentaryLambdas.reportAuthorMessage, R.string.report_author_button)
      }
      ConfirmationDialog(
        onDismissRequest = { vm.confirmation = null },
        confirmButtonText = stringResource(button),
        onConfirmClick = vm::confirm,
        dismissButtonText = stringResource(R.string.cancel_button),
        title = title,
        text = text,
      )
    }
    // Edit closes the dialog through dismissToxicComment. Post anyway posts again with force set.
    if (vm.toxicReason != null) {
      // Remembered so the same content object is kept while the dialog stays up.
      val message = remember { ToxicCommentDialogContent(this) }
      ConfirmationDialog(
        onDismissRequest = vm::dismissToxicComment,
        confirmButtonText = stringResource(R.string.post_anyway_button),
        onConfirmClick = { post(true) },
        dismissButtonText = stringResource(R.string.edit_comment_button),
        title = CommentaryLambdas.toxicCommentTitle,
        text = { message.renderMessage() },
      )
    }
  }

  /**
   * The sheet needs no lifecycle callbacks.
   */
  override fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

  companion object {
    private const val EXTRA_ITEM = "commentary_item"
    private const val EXTRA_SECTION_LINK = "commentary_section_link"
    private const val RECENT_COMMENTS = 3
    /**
     * Each mentions view model this factory builds gets a new repository.
     */
    private val mentionsFactory = viewModelFactory { initializer { MentionsViewModel(MentionsRepository()) } }

    /**
     * Opens the commentary sheet of [item] over [activity]. A section the user opens from the sheet
     * is handed to [openSection].
     */
    fun show(activity: ComponentActivity, item: FeedItem, openSection: (ValidSectionLink) -> Unit) {
      // The item travels as JSON, and fromIntent decodes it on the other side.
      val intent = ComposeBridgeActivity.createIntent(activity, ComposeBridgeScreen.Commentary).putExtra(EXTRA_ITEM, JsonUtil.toJson(item))
      lateinit var launcher: ActivityResultLauncher<Intent>
      // Registered with the registry directly, so the callback unregisters the launcher on the
      // first result. It is lateinit because the callback refers to the launcher it is created
      // with.
      launcher = activity.activityResultRegistry.register("commentary", ActivityResultContracts.StartActivityForResult()) { result ->
        launcher.unregister()
        // Without a link, for example when the sheet was just closed, openSection is not called.
        result.data?.getStringExtra(EXTRA_SECTION_LINK)?.let { openSection(JsonUtil.fromJson(it.toByteArray(), ValidSectionLink::class.java)) }
      }
      launcher.launch(intent)
    }

    /** The presenter of the sheet that [intent] (from [show]) asks for; null without an item. */
    fun fromIntent(activity: FlipboardActivity, intent: Intent): CommentaryPresenter? =
      intent.getStringExtra(EXTRA_ITEM)?.let { CommentaryPresenter(activity, JsonUtil.fromJson(it.toByteArray(), FeedItem::class.java)) }

    fun getCommentaryViewModelOf(presenter: CommentaryPresenter): CommentaryViewModel = presenter.commentaryViewModel

    fun openValidSectionLink(presenter: CommentaryPresenter, link: ValidSectionLink) = presenter.openSectionLink(link)

    /**
     * Opens the section of [mention] among [sectionLinks], or else the account's own page, or else
     * (no address) the profile section of its username.
     */
    fun onMentionClicked(presenter: CommentaryPresenter, mention: Mention, sectionLinks: List<ValidSectionLink>?) {
      // A link matches when its title is "@" plus the username; for example, username "news"
      // matches the title "@news".
      val link = sectionLinks?.firstOrNull { it.title == "@${mention.username}" }
      when {
        link != null -> presenter.openSectionLink(link)
        // An account with an address opens that address in whatever app handles it. The last
        // branch builds a "flipboard" profile link from the username.
        mention.url.isNotEmpty() -> presenter.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mention.url)))
        else -> presenter.openSectionLink(ValidSectionLink(Section.sectionIdForUsername(mention.username, "flipboard"), "profile", "profile", "@${mention.username}"))
      }
    }

    /**
     * Reads and writes a boolean state for callers outside this class.
     */
    fun isToggleSet(state: MutableState<Boolean>): Boolean = state.value

    fun setToggleValue(state: MutableState<Boolean>, value: Boolean) {
      state.value = value
    }

    fun getActivity(presenter: CommentaryPresenter): Activity = presenter.activity
  }
}
