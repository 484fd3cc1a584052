package flipboard.io

import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.Log2
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import rx.EventBus

/**
 * The user's sections as the home carousel keeps them: the favorites it shows, the user's boards,
 * and the events that tell the carousel they changed.
 */
object SectionIo {
  private const val FAVORITES_VERSION = 1
  private val favorites = CopyOnWriteArrayList<Section>()
  /** The user whose sections are held. */
  @Volatile
  private var loadedUid: String? = null

  /** What changes the carousel's sections. */
  sealed class Event {
    /** The user's sections or favorites changed: the carousel loads them again. */
    object SectionsChanged : Event()
  }

  val eventBus = EventBus<Event>()

  /** The carousel's sections, as [loadSections] gives them. */
  data class Sections(val sections: List<Section>)

  fun favoritesCount(): Int = favorites.size

  /** The sections on the home carousel, as last loaded. */
  fun getFavorites(): List<Section> = favorites.toList()

  /**
   * Loads the user's sections (the ones they follow) and the carousel's favorites from the server.
   * The first load for a user, and any that finds other favorites than those held, tells
   * [Event.SectionsChanged].
   */
  fun loadSections(): Observable<Sections> {
    val api = FlipboardApp.getInstance().getApiClient().api()
    val user = FlipboardApp.getInstance().currentUser()
    // another user's boards go, this user's come
    if (user.uid != loadedUid) boards.run { clear(); refresh() }
    return api.fetchUserState(null)
      .doOnNext { if (it.success) user.setSections(it.sections) }
      .flatMap { api.fetchCarouselFavorites(FAVORITES_VERSION, System.currentTimeMillis()) }
      .map { response ->
        val loaded = response.favorites
        val changed = user.uid != loadedUid || loaded.map { it.remoteId } != favorites.map { it.remoteId }
        favorites.clear()
        favorites.addAll(loaded)
        loadedUid = user.uid
        if (changed) eventBus.post(Event.SectionsChanged)
        Sections(loaded)
      }
  }

  /** Adds [section] to the home carousel's favorites on the server, then here. */
  fun addToHome(section: Section, navFrom: String): Observable<AddFavoritesResponse> =
    FlipboardApp.getInstance().getApiClient().api()
      .addCarouselFavoriteSection(FAVORITES_VERSION, section.sectionId, section.title, section.coverImageUrl)
      .doOnNext {
        if (it.success) {
          favorites += section
          eventBus.post(Event.SectionsChanged)
        }
      }

  /** Takes [sections] off the home carousel on the server, then here. */
  fun removeFromHome(sections: List<Section>): Observable<*> =
    FlipboardApp.getInstance().getApiClient().api()
      .removeCarouselFavorites(FAVORITES_VERSION, sections.map { it.remoteId })
      .doOnNext {
        if (it.success) {
          favorites.removeAll { favorite -> sections.any { it.remoteId == favorite.remoteId } }
          eventBus.post(Event.SectionsChanged)
        }
      }

  /** The boards the user made. */
  val boards = Boards()

  class Boards {
    @Volatile
    private var boards: List<BoardsResponse.Board> = emptyList()

    fun count(): Int = boards.size

    fun contains(remoteId: String): Boolean = boards.any { it.remoteid == remoteId }

    /** Drops the boards held (another user's). */
    fun clear() {
      boards = emptyList()
    }

    /** Loads the user's boards from the server. */
    fun refresh() {
      FlipboardApp.getInstance().getApiClient().api().fetchBoards()
        .subscribeOn(Schedulers.io())
        .subscribe({ if (it.success) boards = it.results }, { Log2.main.warn("Could not load the boards: %s", it) })
    }
  }
}
