package flipboard.io

import Ib.l_2
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.FlipboardApp
import flipboard.service.Section
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's sections as the home carousel keeps them: the favorites it shows.
 */
object SectionIo {
  private const val FAVORITES_VERSION = 1
  private val favorites = CopyOnWriteArrayList<Section>()

  fun favoritesCount(): Int = favorites.size

  /** Adds [section] to the home carousel's favorites on the server, then here. */
  fun addToHome(section: Section, navFrom: String): l_2<AddFavoritesResponse> =
    FlipboardApp.getInstance().getApiClient().api()
      .addCarouselFavoriteSection(FAVORITES_VERSION, section.sectionId, section.title, section.coverImageUrl)
      .E { if (it.success) favorites += section }
}
