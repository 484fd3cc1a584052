package flipboard.activities

/**
 * What a sign-in is asked for: the title of the thing that needs an account, if any.
 */
open class LoginRequest(val title: String?)
