package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** The link, or null when it names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? =
  remoteid?.let { ValidSectionLink(sectionId = it, linkType = feedType ?: "section", feedType = feedType, title = title) }

/** The image, or null when it has no URL. */
fun Image.toValidImage(): ValidImage? = largestAvailableUrl?.let(::ValidImage)
