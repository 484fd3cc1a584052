/*
 * Copies the server's commentary model, field by field, into the shared data model the screens
 * use.
 */
package mappers

import com.flipboard.data.models.Commentary
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** Turns the server's commentary into the one the screens show. */
object CommentaryMapper {
  /**
   * Section links that do not convert to a valid link are dropped, and a null list stays null.
   */
  fun toCommentary(commentary: flipboard.model.Commentary): Commentary = Commentary(
    commentary.id,
    commentary.userid,
    commentary.authorDisplayName,
    commentary.authorImage?.toValidImage(),
    commentary.sectionLinks?.mapNotNull { it.toValidSectionLink() },
    commentary.service,
    commentary.url,
    commentary.text,
  )
}
