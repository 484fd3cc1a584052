package app.ads

import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import coil3.load
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import theme.ThemeUtils

/**
 * A sheet of actions that slides up from the bottom: an optional header and title, rows that run
 * an action when tapped, views of the caller's own, a loading indicator and an optional submit
 * button.
 */
class ActionSheet(activity: FlipboardActivity) : BottomSheetDialog(activity) {
  private val root: View = layoutInflater.inflate(R.layout.action_sheet, null)
  private val header: TextView = root.findViewById(R.id.action_sheet_header)
  private val title: TextView = root.findViewById(R.id.action_sheet_title)
  private val items: LinearLayout = root.findViewById(R.id.action_sheet_items)
  private val loading: View = root.findViewById(R.id.action_sheet_loading)
  private val submit: TextView = root.findViewById(R.id.action_sheet_submit)

  init {
    setContentView(root)
  }

  override fun setTitle(@StringRes titleId: Int) {
    title.setText(titleId)
    title.visibility = View.VISIBLE
  }

  /** A text above the rows; its links can be tapped. */
  fun setHeader(text: CharSequence) {
    header.text = text
    header.movementMethod = LinkMovementMethod.getInstance()
    header.visibility = View.VISIBLE
  }

  /**
   * Adds a row showing [text] with the icon [drawable] and, after the text, the image at
   * [iconDrawable] (a service's icon). A tap runs [actionButtonBlock] and, with [dismissOnClick],
   * closes the sheet.
   */
  fun addTextItem(
    text: CharSequence,
    dismissOnClick: Boolean = true,
    drawable: Drawable? = null,
    iconDrawable: String? = null,
    actionButtonBlock: (ActionItemViewHolder) -> Unit,
  ) {
    val holder = ActionItemViewHolder(inflate(R.layout.action_sheet_item))
    holder.getTitleView().text = text
    drawable?.let { holder.getIconView().setImageDrawable(it) }
    iconDrawable?.let { holder.getServiceIconView().apply { visibility = View.VISIBLE }.load(it) }
    holder.getContainer().setOnClickListener {
      actionButtonBlock(holder)
      if (dismissOnClick) dismiss()
    }
    addView(holder.getContainer())
  }

  /** Adds a row with the text [stringRes] and the icon [drawableRes], tinted [tintResId] when given. */
  fun addItem(
    @StringRes stringRes: Int,
    @DrawableRes drawableRes: Int = 0,
    @ColorRes tintResId: Int = 0,
    actionButtonBlock: (ActionItemViewHolder) -> Unit,
  ) {
    val icon = if (drawableRes == 0) null else ThemeUtils.getDrawable(context, drawableRes).let {
      if (tintResId == 0) it else ThemeUtils.tint(it, ThemeUtils.getColor(context, tintResId))
    }
    addTextItem(context.getString(stringRes), drawable = icon, actionButtonBlock = actionButtonBlock)
  }

  /** Shows the submit button; a tap calls [listener]. */
  fun setSubmitListener(listener: (View?) -> Unit) {
    submit.visibility = View.VISIBLE
    submit.setOnClickListener { listener(it) }
  }

  fun setLoading(isLoading: Boolean) {
    loading.visibility = if (isLoading) View.VISIBLE else View.GONE
  }

  /** Inflates [layout] for a row of this sheet (not yet added). */
  fun inflate(@LayoutRes layout: Int): View = layoutInflater.inflate(layout, items, false)

  fun addView(view: View) = items.addView(view)

  companion object {
    @JvmStatic
    fun create(activity: FlipboardActivity): ActionSheet = ActionSheet(activity)
  }
}

/** The views of one row of an [ActionSheet]. */
class ActionItemViewHolder(private val container: View) {
  fun getContainer(): View = container

  fun getTitleView(): TextView = container.findViewById(R.id.action_item_title)

  fun getCheckView(): View = container.findViewById(R.id.action_item_check)

  fun getIconView(): ImageView = container.findViewById(R.id.action_item_icon)

  fun getServiceIconView(): ImageView = container.findViewById(R.id.action_item_service_icon)
}
