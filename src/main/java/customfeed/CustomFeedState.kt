package customfeed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import app.customfeed.ui.AddRssFeedState
import app.customfeed.ui.AddSourcesUiState
import feeds.FeedFilterSet
import flipboard.model.BoardsResponse
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import toast.ToastHelper
import usage.UsageEvents

/**
 * The custom feed editor's state: the feed's title, sources, filters and ranking as edited, the
 * screen shown, and the server's suggestions and search results. Finishing saves the feed on the
 * server as a board: a new one, or the changes made to the one opened.
 */
class CustomFeedState : ViewModel() {
  /** What a save compares: the title, the ids of the sources and filters, and the ranking. */
  private data class Draft(
    val title: String,
    val sources: Set<String>,
    val inclusions: Set<String>,
    val exclusions: Set<String>,
    val ranking: FeedFilterSet,
  )

  private val api get() = FlipboardApp.getInstance().getApiClient().api()
  private val subscriptions = CompositeDisposable()
  private var sectionId: String? = null
  private var board: BoardsResponse.Board? = null
  private var saved = Draft("", emptySet(), emptySet(), emptySet(), FeedFilterSet.personalized)
  private var previousScreen = CustomFeedScreen.Landing
  private var suggestions: List<SourceItem>? = null
  private var searchResults = emptyList<SourceItem>()
  private val rssFeedState = mutableStateOf(AddRssFeedState())
  private val search = MutableStateFlow("")
  private val sources = MutableStateFlow(emptyList<SourceItem>())
  private val filterSources = MutableStateFlow(emptyList<FilterSource>())
  private val shownSuggestions = MutableStateFlow(emptyList<SourceItem>())
  private val filterSuggestions = MutableStateFlow(emptyList<SourceItem>())
  private val landing = MutableStateFlow(CustomFeedUiState())
  private val addSources = MutableStateFlow<AddSourcesUiState>(AddSourcesUiState.LoadingState(rssFeedState))
  private val addFilters = MutableStateFlow<AddFiltersState>(AddFiltersState.Loading(FilterType.Inclusive))

  /** Where the editor was opened from, for the usage event of a save. */
  var navFrom = "unknown"

  var currentScreen by mutableStateOf(CustomFeedScreen.Landing)
    private set

  /** The text of the title field. */
  var title by mutableStateOf("")
    private set

  /** The feed's title, as set from the title field. */
  var feedTitle by mutableStateOf("")
    private set

  var ranking by mutableStateOf(FeedFilterSet.personalized)
    private set

  var isSubmitting by mutableStateOf(false)
    private set

  /** The text of the search bar of the add screens. */
  val searchText: StateFlow<String> = search
  val selectedSources: StateFlow<List<SourceItem>> = sources
  val sourceListFlow: StateFlow<List<SourceItem>> = sources
  val filters: StateFlow<List<FilterSource>> = filterSources

  /** The suggestions, or the search's results while there is search text; checked when chosen. */
  val sourceSuggestions: StateFlow<List<SourceItem>> = shownSuggestions

  /** The suggestions a filter can name, checked when they are filters of the kind being added. */
  val filterListFlow: StateFlow<List<SourceItem>> = filterSuggestions
  val selectionFlow: StateFlow<CustomFeedUiState> = landing
  val addSourcesFlow: StateFlow<AddSourcesUiState> = addSources
  val addFiltersFlow: StateFlow<AddFiltersState> = addFilters

  /** The feed's picture: the image of its first source that has one. */
  val feedImageUrl: String get() = sources.value.firstNotNullOfOrNull { it.imageUrl }.orEmpty()

  val isEditing: Boolean get() = sectionId != null

  val hasChanges: Boolean get() = draft() != saved

  /** Opens the editor on an existing feed: its title at once, its board once the server has sent it. */
  fun setSection(section: Section) {
    if (section.remoteId == sectionId) return
    sectionId = section.remoteId
    title = section.title.orEmpty()
    feedTitle = title
    saved = draft()
    refresh()
    subscriptions.add(
      api.fetchBoardsByIds(section.remoteId).map(::firstBoard).onMain()
        .subscribe(::showBoard) { FlipboardApp.getInstance().getLog().info("custom feed %s not loaded: %s", section.remoteId, it) }
    )
  }

  private fun showBoard(board: BoardsResponse.Board) {
    this.board = board
    title = board.title.orEmpty()
    feedTitle = title
    ranking = FeedFilterSet.values().find { it.name == board.ranking } ?: FeedFilterSet.personalized
    sources.value = board.subsections.orEmpty().map { SourceItem.of(it, true) }
    filterSources.value = board.inclusions.orEmpty().map { FilterSource(SourceItem.of(it, true), FilterType.Inclusive) } +
      board.exclusions.orEmpty().map { FilterSource(SourceItem.of(it, true), FilterType.Exclusive) }
    saved = draft()
    refresh()
  }

  private fun draft() = Draft(
    feedTitle,
    sources.value.map { it.remoteid }.toSet(),
    filterSources.value.filter { it.filterType == FilterType.Inclusive }.map { it.remoteid }.toSet(),
    filterSources.value.filter { it.filterType == FilterType.Exclusive }.map { it.remoteid }.toSet(),
    ranking,
  )

  /** Brings the checked marks of the suggestions and the landing state up to date with the feed. */
  private fun refresh() {
    val filterType = addFilters.value.filterType
    val filterIds = filterSources.value.filter { it.filterType == filterType }.map { it.remoteid }
    val chosen = if (currentScreen == CustomFeedScreen.AddFilters) filterIds else sources.value.map { it.remoteid }
    val shown = if (search.value.isBlank()) suggestions.orEmpty() else searchResults
    shownSuggestions.value = shown.map { it.withChecked(it.remoteid in chosen) }
    filterSuggestions.value = suggestions.orEmpty().filter { it.type in filterableSourceTypes }.map { it.withChecked(it.remoteid in filterIds) }
    val hasTitle = feedTitle.isNotEmpty()
    val hasSources = sources.value.isNotEmpty()
    landing.value = landing.value.copy(
      hasTitle = hasTitle,
      hasSources = hasSources,
      canFinish = hasTitle && hasSources && hasChanges && !isSubmitting,
    )
  }

  fun changeScreen(screen: CustomFeedScreen) {
    previousScreen = currentScreen
    currentScreen = screen
    refresh()
  }

  /** Leaves the add-sources screen for the one it was opened from; what was picked there is in the feed already. */
  fun applyChanges() {
    if (currentScreen == CustomFeedScreen.AddSources) currentScreen = previousScreen
    refresh()
  }

  fun addSource(source: SourceItem) {
    if (sources.value.none { it.remoteid == source.remoteid }) sources.value += source.withChecked(true)
    refresh()
  }

  /** Takes [source] out of the feed: out of its sources, or out of its filters when it is a filter. */
  fun removeSource(source: SourceItem) {
    if (source is FilterSource) {
      removeFilter(source.filterType, source)
    } else {
      sources.value = sources.value.filter { it.remoteid != source.remoteid }
      refresh()
    }
  }

  fun addFilter(type: FilterType, source: SourceItem) {
    if (filterSources.value.none { it.filterType == type && it.remoteid == source.remoteid }) {
      filterSources.value += FilterSource(source, type)
    }
    refresh()
  }

  fun removeFilter(type: FilterType, source: SourceItem) {
    filterSources.value = filterSources.value.filterNot { it.filterType == type && it.remoteid == source.remoteid }
    refresh()
  }

  fun setFilterSelected(filter: FilterSource, selected: Boolean) {
    if (selected) addFilter(filter.filterType, filter) else removeFilter(filter.filterType, filter)
  }

  /** Clears what the add-sources screen shows for a search: the text, its results, the RSS form's message. */
  fun resetSourceSelections() {
    rssFeedState.value = AddRssFeedState()
    clearSearchBarText()
  }

  fun onTitleChanged(text: String) {
    title = text
  }

  fun onTitleEntered() {
    feedTitle = title.trim()
    refresh()
  }

  fun onLandingPageExpandableSectionClick(section: CustomFeedStep) {
    landing.value = landing.value.copy(focusedSection = section)
  }

  fun onRankingSelected(ranking: FeedFilterSet) {
    this.ranking = ranking
    refresh()
  }

  fun onSetFilterComplete() = changeScreen(CustomFeedScreen.Landing)

  /** Opens the add-filters screen for filters of [type], on the suggestions. */
  fun goToAddFilterTopicScreen(type: FilterType) {
    addFilters.value = if (suggestions == null) AddFiltersState.Loading(type) else AddFiltersState.Suggestions(type)
    clearSearchBarText()
    changeScreen(CustomFeedScreen.AddFilters)
    if (suggestions == null) loadSuggestions()
  }

  /** Shows the suggestions on the add-sources screen, loading them the first time. */
  fun onAddSourcesEntered() {
    if (suggestions == null) {
      addSources.value = AddSourcesUiState.LoadingState(rssFeedState)
      loadSuggestions()
    }
  }

  private fun loadSuggestions() {
    subscriptions.add(
      api.searchSections("", null).map { result -> result.results.orEmpty().map { SourceItem.of(it, false) } }.onMain().subscribe({
        suggestions = it
        onSearchBarTextChanged(search.value)
      }, ::showSearchError)
    )
  }

  /** Searches the server's sources for [text]; with no text the suggestions show again. A search overtaken by another is dropped. */
  fun onSearchBarTextChanged(text: String) {
    search.value = text
    val filterType = addFilters.value.filterType
    if (text.isBlank()) {
      searchResults = emptyList()
      if (suggestions != null) {
        addSources.value = AddSourcesUiState.SourcesState(rssFeedState)
        addFilters.value = AddFiltersState.Suggestions(filterType)
      }
      refresh()
      return
    }
    addSources.value = AddSourcesUiState.LoadingState(rssFeedState)
    addFilters.value = AddFiltersState.Loading(filterType)
    subscriptions.add(
      api.searchSections(text.trim(), null).map { result -> result.results.orEmpty().map { SourceItem.of(it, false) } }.onMain().subscribe({
        if (search.value != text) return@subscribe
        searchResults = it
        addSources.value = AddSourcesUiState.SearchState(rssFeedState)
        addFilters.value = AddFiltersState.Content(filterType)
        refresh()
      }, { if (search.value == text) showSearchError(it) })
    )
  }

  private fun showSearchError(error: Throwable) {
    val message = error.message ?: "Could not reach the server"
    addSources.value = AddSourcesUiState.ErrorState(message, rssFeedState)
    addFilters.value = AddFiltersState.Error(addFilters.value.filterType, message)
  }

  fun clearSearchBarText() = onSearchBarTextChanged("")

  /** Adds the RSS feed at the address [url] as a source, once the server knows a feed there. */
  fun onAddRssFeedSelected(url: String) {
    val address = url.trim()
    if (!address.startsWith("http://") && !address.startsWith("https://")) {
      rssFeedState.value = AddRssFeedState("Enter the full address of the feed, starting with https://")
      return
    }
    rssFeedState.value = AddRssFeedState(isSubmittable = false)
    subscriptions.add(
      api.searchSections(address, null).onMain().subscribe({ result ->
        val link = result.results.orEmpty().find { SourceType.of(it.feedType) == SourceType.RssFeed }
        rssFeedState.value = AddRssFeedState(if (link == null) "No RSS feed found at $address" else null)
        if (link != null) {
          addSource(SourceItem.of(link, true))
          onSearchBarTextChanged(address)
        }
      }, { rssFeedState.value = AddRssFeedState("Could not reach the server. Please try again.") })
    )
  }

  /** Saves the feed on the server: creates the board, or changes the one opened, then closes the editor. */
  fun onLandingPageComplete() {
    if (!landing.value.canFinish) return
    isSubmitting = true
    refresh()
    val draft = draft()
    val old = saved
    val opened = board
    val created = if (opened == null) {
      api.createBoard(draft.title, "", draft.sources.toList()).map(::firstBoard)
    } else {
      api.updateBoardDetails(opened.boardId, draft.title, opened.description, opened.version).map(::firstBoard)
        .flatMap { api.updateBoardSections(it.boardId, (draft.sources - old.sources).toList(), (old.sources - draft.sources).toList(), it.version) }
        .map(::firstBoard)
    }
    subscriptions.add(
      created
        .flatMap {
          api.updateBoardExclusions(it.boardId, (draft.exclusions - old.exclusions).toList(), (old.exclusions - draft.exclusions).toList(), draft.ranking.name, it.version)
        }.map(::firstBoard)
        .flatMap { api.updateBoardInclusions(it.boardId, (draft.inclusions - old.inclusions).toList(), (old.inclusions - draft.inclusions).toList(), it.version) }
        .map(::firstBoard)
        .onMain()
        .subscribe({
          board = it
          saved = draft
          isSubmitting = false
          UsageEvents.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, navFrom)
            .set(UsageEvent.CommonEventData.section_id, it.remoteid)
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
          landing.value = landing.value.copy(isFinished = true)
          refresh()
        }, {
          isSubmitting = false
          refresh()
          ToastHelper.showText(FlipboardApp.getInstance(), "Could not save your custom feed. Please try again.")
        })
    )
  }

  private fun firstBoard(response: BoardsResponse): BoardsResponse.Board =
    response.results?.firstOrNull() ?: throw IOException(response.errorcode ?: "no board")

  private fun <T : Any> Observable<T>.onMain() = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

  override fun onCleared() = subscriptions.dispose()
}
