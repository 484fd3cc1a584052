/*
 * Builds and shows a swipe-dismissable dialog with a title, a description and up to two action
 * buttons. One of the `Factory.create` overloads makes the builder, fills the title and
 * description, attaches the content view to the dialog and applies the swipe and cancel flags. The
 * setters then reveal and wire each button and return the same builder so calls can be chained,
 * and `show()` ends the chain. A button click always dismisses the dialog before its callback
 * runs, so the dismiss listener fires for button clicks as well as swipes and cancels.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import ui.applyText

/**
 * Responsible for building and showing a dialog that contains heading, description and action buttons. Call [show] to
 * display the dialog after all desired customizations have been set.
 */
class ActionDialogBuilder private constructor(private val activity: Activity) {
    /**
     * The dialog and its content view are created with the builder; `create` puts `content` into
     * `dialog`, so the setters can change the buttons after that.
     */
    private val dialog = SwipeDismissDialog(activity)
    private val content = DialogContentView(activity)

    fun setOnDismissListener(
        onDismiss: () -> Unit
    ): ActionDialogBuilder {
        // Wraps the callback so it runs on every dismissal, including the `dismiss()` calls made
        // by the button click handlers.
        dialog.setOnDismissListener { onDismiss() }
        return this
    }

    fun setPrimaryAction(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = { }
    ): ActionDialogBuilder {
        // Resolves the string resource and delegates; with the default no-op callback the button
        // only closes the dialog.
        setPrimaryAction(activity.getString(actionPrimaryResId), onPrimaryActionClick)
        return this
    }

    fun setPrimaryAction(
        actionPrimaryText: CharSequence,
        onPrimaryActionClick: () -> Unit
    ): ActionDialogBuilder {
        content.actionButtonPrimary.visibility = View.VISIBLE
        content.actionButtonPrimary.text = actionPrimaryText
        // Calling this again replaces the earlier listener and text, so the last call wins; the
        // dialog is dismissed before the caller's action runs.
        content.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryAction(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = { }
    ): ActionDialogBuilder {
        setSecondaryAction(activity.getString(actionSecondaryResId), onSecondaryActionClick)
        return this
    }

    fun setSecondaryAction(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = { }
    ): ActionDialogBuilder {
        // Same as the primary button: it is made visible only when set, so a dialog built without
        // this call keeps whatever visibility the content view gives it.
        content.actionButtonSecondary.visibility = View.VISIBLE
        content.actionButtonSecondary.text = actionSecondaryText
        content.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    fun show() {
        // Skips showing when the activity is finishing, so no dialog window is attached to an
        // activity that is being torn down.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object Factory {
        fun create(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialogBuilder = create(
            activity,
            activity.getString(titleResId),
            activity.getString(descriptionResId),
            swipeDismissable,
            cancelable,
            enableClickableLinks
        )

        fun create(
            activity: Activity,
            titleText: CharSequence,
            descriptionText: CharSequence,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialogBuilder {
            // The private constructor leaves content empty; this fills it before the content is
            // attached to the dialog.
            val builder = ActionDialogBuilder(activity)

            builder.content.titleTextView.applyText(titleText)
            builder.content.descriptionTextView.applyText(descriptionText)
            // Without `LinkMovementMethod`, link spans in the description are drawn but do not
            // respond to taps.
            if (enableClickableLinks) {
                builder.content.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }

            builder.dialog.setContentView(builder.content)
            builder.dialog.setSwipeDismissable(swipeDismissable)
            builder.dialog.setCancelable(cancelable)

            return builder
        }
    }
}
