package flipboard.activities

/** A sign-in asked for to follow the section [title]. */
class LoginTarget(title: String?) : LoginRequest(title)
