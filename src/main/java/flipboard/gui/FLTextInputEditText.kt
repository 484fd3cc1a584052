/*
 * Text field that checks its text against a list of validators and reports the first failure as a
 * TextInputLayout error. It also swaps between a long hint inside the field and a short floating
 * hint on the parent layout as focus changes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText : TextInputEditText {
    private val validators = mutableListOf<InputValidator>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Returns this so calls can be chained, and validators later run in the order they were added.
     */
    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    fun setHintsForFocus(
            parentLayout: TextInputLayout,
            shortHint: String,
            longHint: String) {
        setHint(longHint)
        // Replaces any focus listener set earlier on this field.
        onFocusChangeListener = OnFocusChangeListener { _: View?, focus: Boolean -> updateHint(parentLayout, shortHint, this, longHint, focus) }
    }

    /**
     * Stops at the first failing validator and shows its message. With no validators, or when all
     * pass, the error is cleared and true is returned. Without a layout only the result is
     * returned.
     */
    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        for (validator in validators) {
            val text = text.toString()
            if (!validator.isValid(text)) {
                parentLayout?.error = validator.errorMessage()
                return false
            }
        }
        parentLayout?.error = null
        return true
    }

    companion object {
        private fun updateHint(
                parentLayout: TextInputLayout,
                shortHint: String, editText: FLTextInputEditText,
                longHint: String,
                focus: Boolean) {
            if (focus) {
                parentLayout.hint = shortHint
                // With focus, the field's own hint becomes a single space so only the layout's
                // short hint is visible.
                editText.hint = " "
            } else {
                // Without focus, the layout keeps the short hint only when there is text. An empty
                // field shows the long hint inside it instead.
                if (!editText.text.isNullOrBlank()) {
                    parentLayout.hint = shortHint
                } else {
                    parentLayout.hint = " "
                }
                editText.hint = longHint
            }
        }
    }
}
