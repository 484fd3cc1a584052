package flipboard.gui

import android.view.View
import androidx.annotation.StringRes
import app.ads.ActionSheet
import flipboard.activities.FlipboardActivity

/** Builds an [ActionSheet] of rows, each running its action when tapped; [anchor] is the view tapped. */
class ActionSheetBuilder(activity: FlipboardActivity, private val anchor: View) {
  private val sheet = ActionSheet.create(activity)

  fun addItem(@StringRes text: Int, action: () -> Unit): ActionSheetBuilder = apply { sheet.addItem(text) { action() } }

  fun addTextItem(text: CharSequence, action: () -> Unit): ActionSheetBuilder = apply { sheet.addTextItem(text) { action() } }

  fun show() = sheet.show()
}
