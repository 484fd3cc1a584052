package app.flip.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The magazines the user can flip into, filtered by a search query and sorted: the newest first,
 * or by title.
 */
class MagazinePickerViewModel : ViewModel() {
  enum class SortType { Recent, Title }

  private val user get() = FlipboardApp.getInstance().currentUser()
  private val subscriptions = CompositeDisposable()
  private val all = MutableStateFlow<List<Magazine>>(emptyList())
  private val query = MutableStateFlow("")
  private val sort = MutableStateFlow(SortType.Recent)
  private var selectedMagazineId: String? = null
  private var originSectionId: String? = null
  private var allowFlipIntoOriginSection = true

  var sortType by mutableStateOf(SortType.Recent)
    private set

  /** The magazine the flip screens were opened for, if any. */
  val selectedMagazine: Magazine? get() = selectedMagazineId?.let(::findMagazine)

  val magazines: StateFlow<List<Magazine>> = combine(all, query, sort) { magazines, query, sort ->
    magazines.filter { query.isBlank() || it.title.orEmpty().contains(query, ignoreCase = true) }
      .let { if (sort == SortType.Title) it.sortedBy { m -> m.title.orEmpty().lowercase() } else it }
  }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

  fun initialize(selectedMagazineId: String?, originSectionId: String?, allowFlipIntoOriginSection: Boolean) {
    this.selectedMagazineId = selectedMagazineId
    this.originSectionId = originSectionId
    this.allowFlipIntoOriginSection = allowFlipIntoOriginSection
    refreshMagazines()
  }

  /**
   * Shows the user's magazines as the app knows them, then as the server has them. The section
   * the flip started from is left out unless flipping into it is allowed.
   */
  fun refreshMagazines() {
    show(user.magazines)
    subscriptions.add(user.refreshMagazines(::show))
  }

  private fun show(magazines: List<Magazine>) {
    all.value = magazines.filter { allowFlipIntoOriginSection || it.remoteid != originSectionId }
  }

  fun findMagazine(id: String): Magazine? = all.value.find { it.remoteid == id }

  fun updateSearchQuery(query: String) {
    this.query.value = query
  }

  fun updateMagazineSortType(type: SortType) {
    sortType = type
    sort.value = type
  }

  override fun onCleared() = subscriptions.dispose()
}
