package db

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Commentary
import flipboard.service.FlipboardApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import views.SectionOpener

/** A magazine's title, cover ([image].image is its URL) and description, as the server tells them. */
class MagazineInfo(val title: String?, val image: Image?, val description: String?) {
  class Image(val image: String?)
}

/**
 * Magazines as the server keeps them: their info and contributors, and opening the sections they
 * link to.
 */
class MagazineRepository {
  fun open(context: Context, sectionLink: ValidSectionLink, navFrom: String) {
    SectionOpener.openSection(context, sectionLink, false, navFrom, null, null, null, null, navFrom)
  }

  /** The info of the magazine [magazineTarget], or null when the server has none or cannot be reached. */
  suspend fun getMagazine(magazineTarget: String): MagazineInfo? = withContext(Dispatchers.IO) {
    runCatching { FlipboardApp.getInstance().getApiClient().api().fetchMagazineInfo(magazineTarget).blockingFirst().result }.getOrNull()
  }

  /** The contributors of the magazine [magazineTarget]; none when the server cannot be reached. */
  suspend fun getContributors(magazineTarget: String): List<Commentary> = withContext(Dispatchers.IO) {
    runCatching { FlipboardApp.getInstance().getApiClient().api().fetchMagazineContributors(magazineTarget).blockingFirst().items }.getOrNull().orEmpty()
  }
}
