/*
 * Draws a text-only status post as a Compose card inside a RecyclerView holder. bind only stores
 * the item and its section in snapshot state, and the composition set up once in init redraws
 * whenever that state changes. The card's overflow menu closes before any choice runs. Report,
 * block and hide put their action into a single pending-confirmation state instead of running it,
 * and it runs only when the user confirms in the dialog that state shows. Copy, mute and the full
 * item menu act right away.
 */
package app.cards

import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ads.ActionHandler
import dialogs.ConfirmationDialog
import flipboard.core.R
import flipboard.gui.section.item.StatusItemLambdas
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.UserActions
import theme.AppTheme
import theme.ThemeUtils
import util.findActivity

/** A text-only status post. */
class StatusItem(item: FeedItem) : BaseListItem(ItemType.Registry.ViewType.ITEM_STATUS, false, false, false, item)

/**
 * The card of a status post: its text and author, and its menu: copy the text, report or block the
 * author and hide the card (each after a confirmation), mute the author, and more (the item's menu).
 */
class StatusItemHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseItemHolder(ComposeView(parent.context)) {
  /**
   * Null until the first bind, and then nothing is drawn. It is snapshot state, so assigning it in
   * bind recomposes the card.
   */
  private var shown by mutableStateOf<Pair<FeedItem, Section>?>(null)

  init {
    (itemView as ComposeView).setContent { shown?.let { (item, section) -> AppTheme { Status(item, section) } } }
  }

  override fun bind(packageItem: BaseListItem, section: Section) {
    // Only ITEM_STATUS entries reach this holder, and those are StatusItems, which are always
    // built with an item.
    shown = packageItem.feedItem!! to section
  }

  @Composable
  private fun Status(item: FeedItem, section: Section) {
    // Whether the dropdown is open. It is remembered per composition, so a rebind to another item
    // keeps it as it was.
    var menu by remember { mutableStateOf(false) }
    // what the open confirmation says and does on confirm
    var confirm by remember { mutableStateOf<Triple<(@Composable () -> Unit)?, Int, () -> Unit>?>(null) }
    val activity = findActivity(itemView)
    val userId = item.userid
    // Items without a service count as the app's own; the author's profile id and the mute link
    // use this value.
    val service = item.service ?: "flipboard"
    // Wraps each menu choice so that the menu closes before the choice runs.
    fun close(action: () -> Unit): () -> Unit = { menu = false; action() }
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
      Text(item.plainText.orEmpty())
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(item.authorDisplayName.orEmpty(), Modifier.weight(1f))
        Box {
          Icon(painterResource(R.drawable.ic_more_vert), stringResource(R.string.more_button), Modifier.clickable { menu = true }.padding(8.dp))
          DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem(close { ThemeUtils.copyToClipboard(activity, item.plainText.orEmpty(), R.string.copied_to_clipboard) }, content = StatusItemLambdas.copyButtonItem)
            // Report, block and mute all need the author's user id, so they are left out for posts
            // that have none.
            if (userId != null) {
              DropdownMenuItem(close {
                // Holds the dialog message, the confirm button's text resource and the action.
                // Setting it opens the dialog below, and the flag runs only on confirm.
                confirm = Triple(StatusItemLambdas.reportAuthorAlertMessage, R.string.report_button) { UserActions.Flagging.flag(activity, userId, item.authorUsername, section) }
              }, content = StatusItemLambdas.flagInappropriateItem)
              DropdownMenuItem(close {
                // Builds a profile section for the author so the block toggle has a section to act
                // on.
                val author = Section(Section.sectionIdForUserId(userId, service), "profile", item.authorDisplayName, service).apply { authorUserId = userId }
                confirm = Triple(StatusItemLambdas.blockUserAlertMessage, R.string.block_user_confirm_button) { UserActions.toggleBlock(author, activity) }
              }, content = StatusItemLambdas.blockUserConfirmItem)
              DropdownMenuItem(close {
                UserActions.muteUser(activity, FeedSectionLink().apply { userID = userId; username = item.authorUsername; this.service = service })
              }) { StatusItemLambdas.showLessMuteUserItem() }
            }
            DropdownMenuItem(close {
              // No message, so the dialog shows only its title. On confirm, the item is posted as
              // removed on the current user's event bus.
              confirm = Triple(null, R.string.hide_confirm_button) { FlipboardApp.getInstance().currentUser().eventBus.post(User.ItemRemoved(item)) }
            }, content = StatusItemLambdas.hideConfirmItem)
            // Opens the item's own overflow menu, anchored to this card.
            DropdownMenuItem(close { actionHandler.showOverflowMenu(item, itemView, false, false, true) }, content = StatusItemLambdas.moreButtonItem)
          }
        }
      }
    }
    // Confirm clears the pending state before running the action, so the dialog closes even if the
    // action opens something else. Dismiss only clears the state.
    confirm?.let { (text, button, action) ->
      ConfirmationDialog(
        onDismissRequest = { confirm = null },
        confirmButtonText = stringResource(button),
        onConfirmClick = { confirm = null; action() },
        dismissButtonText = stringResource(R.string.cancel_button),
        title = StatusItemLambdas.areYouSureMessage,
        text = text,
      )
    }
  }
}
