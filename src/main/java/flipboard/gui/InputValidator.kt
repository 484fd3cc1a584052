package flipboard.gui

/**
 * A rule a text field's content must meet, and what to tell the user when it does not.
 */
interface InputValidator {
  fun isValid(text: String): Boolean

  fun errorMessage(): CharSequence?
}
