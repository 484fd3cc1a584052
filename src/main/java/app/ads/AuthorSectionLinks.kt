/*
 * Turns a feed item's author fields into a section link of type "author", or null when no section
 * id can be formed. The id needs the item's service and uses the username when present, otherwise
 * the user id.
 */
package app.ads

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

/**
 * Builds [ValidSectionLink] for the author of a given [FeedItem].
 */
object AuthorSectionLinks {

  /**
   * Returns null when the service is missing, even if a username or user id is present.
   */
  private fun buildAuthorSectionId(item: FeedItem): String? {
    val username = item.authorUsername
    val userId = item.userid
    val authorService = item.service

    return if (authorService == null) {
      null
    } else {
      when {
        // The username wins over the user id when both are set.
        username != null   -> Section.sectionIdForUsername(username, authorService)
        userId != null     -> Section.sectionIdForUserId(userId, authorService)
        else               -> null
      }
    }
  }

  @Suppress("ComplexMethod")
  fun toAuthorSectionLink(item: FeedItem): ValidSectionLink? {
    // Without a section id no link is built, so the author fields below are never read.
    val sectionId = buildAuthorSectionId(item) ?: return null

    val imageRemote = item.authorImage

    // The title and description are the author's, as the item carries them.
    return ValidSectionLink(sectionId = sectionId,
                            linkType = "author",
                            feedType = item.feedType,
                            title = item.authorDisplayName,
                            description = item.authorDescription,
                            image = imageRemote?.toValidImage(),
                            service = item.service,
                            _private = item._private,
                            authorDisplayName = item.authorDisplayName)
  }
}
