package mention

/** Where a caption field reads its mentions from: the same thing as a comment field's state. */
typealias MentionDataSource = com.flipboard.mentions.state.MentionsState
