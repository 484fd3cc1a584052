package flipboard.model

/**
 * An invitation to contribute to the magazine [sectionTarget], to be verified with [token].
 */
data class Invite(val sectionTarget: String, val token: String)

/** Stands for an invitation that turned out not to be valid: as good as none. */
val invalidInvite = Invite("", "")
