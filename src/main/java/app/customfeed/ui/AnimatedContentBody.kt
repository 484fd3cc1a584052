/*
 * Picks and draws one custom-feed screen for each CustomFeedAction target, giving the presenter's
 * screen functions their current state and callbacks that mostly forward to presenter.viewModel.
 * The State holders passed to the constructor supply the selected sources, filters, suggestions
 * and search text to several screens. The Landing, AddSources and AddFilters branches also collect
 * view-model flows with collectAsState. Small private helpers read State values and wrap
 * view-model calls so the lambdas in invoke stay short, and some of them pair a screen change or a
 * reset with applyChanges in a fixed order.
 */
package app.customfeed.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Renders the custom feed screen that belongs to the current [CustomFeedAction].
 */
internal class AnimatedContentBody(
    private val presenter: CustomFeedPresenter,
    private val selectedSourcesState: State<List<SourceItem>>,
    private val selectedFiltersState: State<List<FilterSource>>,
    private val sourceSuggestionsState: State<List<SourceItem>>,
    private val searchTextState: State<String>
) {
    /**
     * Reading State.value during composition subscribes the caller, so the Landing branch
     * recomposes whenever selectionFlow emits a new FinishableState.
     */
    private fun readSelection(state: State<FinishableState>) = state.value
    /**
     * Used as the back action of ReviewSources, so going back from there always returns to
     * Landing.
     */
    private fun showLanding(presenter: CustomFeedPresenter) = presenter.viewModel.changeScreen(CustomFeedAction.Landing)
    private fun readSourceState(state: State<app.customfeed.ui.AddSourcesUiState>) = state.value
    private fun readSourceList(state: State<List<SourceItem>>) = state.value
    /**
     * The callback carries the new checked state rather than a toggle event, so true adds the
     * source and false removes it, whatever the current selection is.
     */
    private fun toggleSourceInAdd(presenter: CustomFeedPresenter, source: SourceItem, selected: Boolean) {
        if (selected) presenter.viewModel.addSource(source) else presenter.viewModel.removeSource(source)
    }
    /**
     * Back from AddSources resets the source selections first and calls applyChanges second; it
     * calls no changeScreen of its own.
     */
    private fun finishAddSources(presenter: CustomFeedPresenter) {
        presenter.viewModel.resetSourceSelections()
        presenter.viewModel.applyChanges()
    }
    /**
     * Read and write the flag that shows the lose-changes dialog on Landing.
     */
    private fun readFlag(flag: MutableState<Boolean>) = flag.value
    private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
    private fun readFilterState(state: State<app.customfeed.ui.AddFiltersState>) = state.value
    private fun readFilterList(state: State<List<SourceItem>>) = state.value
    /**
     * Works like toggleSourceInAdd but also passes the FilterType, so the same source can be added
     * or removed under a chosen filter type.
     */
    private fun toggleFilterInAdd(presenter: CustomFeedPresenter, type: FilterType, source: SourceItem, selected: Boolean) {
        if (selected) presenter.viewModel.addFilter(type, source) else presenter.viewModel.removeFilter(type, source)
    }
    /**
     * The screen is switched to ReviewFilters before applyChanges runs.
     */
    private fun showReviewFilters(presenter: CustomFeedPresenter) {
        presenter.viewModel.changeScreen(CustomFeedAction.ReviewFilters)
        presenter.viewModel.applyChanges()
    }
    /**
     * Bound to onSourceClick on Landing, so tapping a listed source removes it from the selection.
     */
    private fun removeSource(presenter: CustomFeedPresenter, context: Context, source: SourceItem) {
        presenter.viewModel.removeSource(source)
    }
    /**
     * Same add-or-remove rule as toggleSourceInAdd, wired to the ReviewSources screen.
     */
    private fun toggleSourceInReview(presenter: CustomFeedPresenter, source: SourceItem, selected: Boolean) {
        if (selected) presenter.viewModel.addSource(source) else presenter.viewModel.removeSource(source)
    }
    /**
     * Bound to the add button of ReviewSources, which leads into AddSources.
     */
    private fun showAddSources(presenter: CustomFeedPresenter) = presenter.viewModel.changeScreen(CustomFeedAction.AddSources)

    /**
     * Each call composes only the branch for target, so state collected inside a branch and
     * effects launched there last only while that branch is on screen.
     */
    @Composable
    operator fun invoke(target: CustomFeedAction, scope: AnimatedContentScope) {
        when (target) {
            CustomFeedAction.Landing -> {
                val ctx = LocalContext.current
                // The selection is read three times below. All three reads happen in the same
                // composition, so they see the same FinishableState.
                val selection = presenter.viewModel.selectionFlow.collectAsState()
                // Keyed on isFinished, so the effect restarts only when that value flips. It also
                // runs on first composition, so the check inside FinishOnDoneSuspend keeps the
                // activity from finishing while the feed is not saved.
                LaunchedEffect(readSelection(selection).isFinished, FinishOnDoneSuspend(presenter, selection))
                // remember keeps the flag across recompositions. It starts again as false each
                // time Landing is composed anew after another target.
                val showLoseChangesDialog = remember { mutableStateOf(false) }
                presenter.showLandingScreen(
                    selectionState = readSelection(selection),
                    selectionReady = readSelection(selection).canFinish,
                    title = presenter.viewModel.title,
                    feedTitle = presenter.viewModel.feedTitle,
                    imageUrl = presenter.viewModel.feedImageUrl,
                    ranking = presenter.viewModel.ranking,
                    selectedFeedSources = presenter.readSelectedSourcesForUi(selectedSourcesState),
                    filters = presenter.readFilterListForUi(selectedFiltersState),
                    onNavigate = ChangeScreenRef(presenter.viewModel),
                    onSourceClick = { source -> removeSource(presenter, ctx, source) },
                    onTitleChanged = TitleChangedRef(presenter.viewModel),
                    onTextSubmit = TitleEnteredRef(presenter.viewModel),
                    onSectionSelected = LandingPageSectionClickRef(presenter.viewModel),
                    onBack = {
                        if (presenter.viewModel.hasChanges && !presenter.viewModel.isSubmitting) {
                            // Back asks before leaving only when there are changes and no submit
                            // is running. For example, hasChanges true and isSubmitting false
                            // shows the dialog. hasChanges false, or isSubmitting true, finishes
                            // the activity at once.
                            writeFlag(showLoseChangesDialog, true)
                        } else {
                            presenter.activity.finish()
                        }
                    },
                    onSubmit = LandingPageCompleteRef(presenter.viewModel))
                
                // The dialog is shown only while the flag is true. Cancel clears the flag. Confirm
                // clears it first and then finishes the activity.
                AnimatedVisibility(visible = readFlag(showLoseChangesDialog)) {
                    presenter.showLoseChangesDialog(
                        hasChanges = presenter.viewModel.hasChanges,
                        onCancel = { writeFlag(showLoseChangesDialog, false) },
                        onConfirm = {
                            writeFlag(showLoseChangesDialog, false)
                            presenter.activity.finish()
                        }
                    )
                }
            }
            // This screen collects no flow of its own and reads the selected sources only from the
            // constructor's State holder.
            CustomFeedAction.ReviewSources -> {
                presenter.showReviewSourcesScreen(
                    selectedFeedSources = presenter.readSelectedSourcesForUi(selectedSourcesState),
                    onToggleSource = { source, selected -> toggleSourceInReview(presenter, source, selected) },
                    onAddSourceClick = { showAddSources(presenter) },
                    onBack = { showLanding(presenter) }
                )
            }
            CustomFeedAction.AddSources -> {
                // Both flows are collected only while AddSources is composed. Suggestions and
                // search text come from the shared constructor State holders.
                val sourceState = presenter.viewModel.addSourcesFlow.collectAsState()
                val sourceList = presenter.viewModel.sourceListFlow.collectAsState()
                // Back here goes through finishAddSources and does not navigate by itself.
                presenter.showAddSourcesScreen(
                    searchText = presenter.readSearchTextForUi(searchTextState),
                    addSourcesState = readSourceState(sourceState),
                    sourceList = readSourceList(sourceList),
                    sourceSuggestions = presenter.readSourceSuggestionsForUi(sourceSuggestionsState),
                    onToggleSource = { source, selected -> toggleSourceInAdd(presenter, source, selected) },
                    onRssRequested = AddRssFeedSelectedRef(presenter.viewModel),
                    onInputCleared = ClearSearchBarTextRef(presenter.viewModel),
                    onSearchQueryChanged = SearchBarTextChangedRef(presenter.viewModel),
                    onBack = { finishAddSources(presenter) }
                )
                // Keyed on Unit, so PresenterActionSuspend runs once each time AddSources is
                // entered, not on every recomposition. It is cancelled when the target changes.
                LaunchedEffect(Unit, PresenterActionSuspend(presenter))
            }
            // Every callback here is a view-model reference, so this branch keeps no local state.
            CustomFeedAction.ReviewFilters -> {
                presenter.showReviewFiltersScreen(
                    filters = presenter.readFilterListForUi(selectedFiltersState),
                    ranking = presenter.viewModel.ranking,
                    onRankingSelected = RankingSelectedRef(presenter.viewModel),
                    onDeleteFilter = SetFilterSelectedRef(presenter.viewModel),
                    onAddFilterClick = AddFilterTopicRef(presenter.viewModel),
                    onFinishManageFilters = SetFilterCompleteRef(presenter.viewModel)
                )
            }
            CustomFeedAction.AddFilters -> {
                // Like AddSources, it collects its own pair of flows. It reuses
                // sourceSuggestionsState and searchTextState, so the same search text holder feeds
                // both add screens.
                val addFiltersState = presenter.viewModel.addFiltersFlow.collectAsState()
                val filterList = presenter.viewModel.filterListFlow.collectAsState()
                // The done button leads to ReviewFilters through showReviewFilters, which also
                // applies the changes.
                presenter.AddFiltersScreen(
                    addFiltersState = readFilterState(addFiltersState),
                    filterSuggestionSources = readFilterList(filterList),
                    filterSearchSources = presenter.readSourceSuggestionsForUi(sourceSuggestionsState),
                    searchBarText = presenter.readSearchTextForUi(searchTextState),
                    onSourceSelected = { type, source, selected -> toggleFilterInAdd(presenter, type, source, selected) },
                    onSearchBarCleared = ClearSearchBarTextFunction(presenter.viewModel),
                    onSearchBarTextChanged = SearchBarTextChangedFunction(presenter.viewModel),
                    onDoneButtonClicked = { showReviewFilters(presenter) }
                )
            }
        }
    }
}
