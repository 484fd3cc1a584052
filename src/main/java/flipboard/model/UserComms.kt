package flipboard.model

import java.io.Serializable

/**
 * An in-app message ("user comm") as the server defines it: what it is ([type]), how it shows
 * ([displayStyleType]), its texts and its accept action.
 */
class UserCommsItem(
  val id: String,
  val type: UserCommsType,
  val displayStyleType: UserCommsDisplayType? = null,
  val title: String? = null,
  val description: String? = null,
  val acceptButtonTitle: String? = null,
  val acceptButtonAction: UserCommsAction? = null,
  val closeButtonTitle: String? = null,
  /** The pages of a full-screen message. */
  val pages: ArrayList<Page>? = null,
  /** How long a snackbar stays, as Snackbar's durations (LENGTH_LONG is 0). */
  val duration: Int = 0,
  /** Where a tooltip shows beside its anchor. */
  val orientation: Orientation? = null,
) {
  /** One page of a full-screen message. */
  class Page(val title: String? = null, val description: String? = null) : Serializable

  enum class Orientation { ABOVE, BELOW }
}

/** What the accept button does: open the URL [value], or mark the message [value] seen (SEQUENCE). */
class UserCommsAction(val type: UserCommsActionType? = null, val value: String? = null)

enum class UserCommsActionType { URL, SEQUENCE, DISMISS }

enum class UserCommsType { EDU, DIALOG, TOOLTIP, DIRECT_RESPONSE }

enum class UserCommsDisplayType { SLIDE_UP_SHEET, FULL_SCREEN, HINT, TOAST, SNACKBAR }
