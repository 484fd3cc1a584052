package flipboard.service

/** The server already has what was to be created. */
class AlreadyExistsException(message: String? = null) : Exception(message)
