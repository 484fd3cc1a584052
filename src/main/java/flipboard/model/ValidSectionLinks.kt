package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

fun Section.toValidSectionLink(): ValidSectionLink = ValidSectionLink(
  sectionId = sectionId,
  linkType = feedType ?: "section",
  feedType = feedType,
  title = title,
  description = sectionInfo.description,
  service = service,
  authorDisplayName = meta.authorDisplayName,
)

/** The link, or null when it names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? =
  remoteid?.let { ValidSectionLink(sectionId = it, linkType = feedType ?: "section", feedType = feedType, title = title, service = service) }

/** The image, or null when it has no URL. */
fun Image.toValidImage(): ValidImage? = largestAvailableUrl?.let(::ValidImage)
