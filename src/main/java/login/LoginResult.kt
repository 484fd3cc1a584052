package login

/**
 * How a sign-in ended.
 */
class LoginResult(val isSuccess: Boolean) {
  val succeeded: Boolean get() = isSuccess

  fun isLoggedIn(): Boolean = isSuccess
}
