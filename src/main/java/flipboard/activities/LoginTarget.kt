package flipboard.activities

/** A sign-in asked for to follow the section [title]. */
class LoginTarget(title: String?) : LoginRequest(title)

/** A sign-in asked for from an alert about the section [title]. */
class LoginSource(title: String?) : LoginRequest(title)
