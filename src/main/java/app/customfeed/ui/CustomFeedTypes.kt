package app.customfeed.ui

import androidx.compose.runtime.State

/*
 * This package's names for the custom feed editor's classes in package customfeed: the screens
 * here run in the one editor, customfeed.CustomFeedPresenter, with its view model. The states of
 * the add-sources screen live here, where their nested names are used.
 */
typealias CustomFeedPresenter = customfeed.CustomFeedPresenter
typealias CustomFeedState = customfeed.CustomFeedState
typealias CustomFeedUiState = customfeed.CustomFeedUiState
typealias FinishableState = customfeed.CustomFeedUiState
typealias CustomFeedAction = customfeed.CustomFeedScreen
typealias CustomFeedPage = customfeed.CustomFeedScreen
typealias LandingPageExpandableSections = customfeed.CustomFeedStep
typealias SourceItem = customfeed.SourceItem
typealias FeedSource = customfeed.SourceItem
typealias SourceType = customfeed.SourceType
typealias FeedSourceType = customfeed.SourceType
typealias FilterSource = customfeed.FilterSource
typealias FilterType = customfeed.FilterType
typealias AddFiltersState = customfeed.AddFiltersState

/** The add-RSS-feed form's state: the error to show, and whether a feed can be added now (none is being added). */
data class AddRssFeedState(val errorMessage: String? = null, val isSubmittable: Boolean = true)

/** The add-sources screen: loading, failed, or showing the suggestions or a search's results. */
sealed class AddSourcesUiState(val addRssFeedState: State<AddRssFeedState>) {
  class LoadingState(addRssFeedState: State<AddRssFeedState>) : AddSourcesUiState(addRssFeedState)
  class ErrorState(val message: String, addRssFeedState: State<AddRssFeedState>) : AddSourcesUiState(addRssFeedState)
  abstract class LoadedState(addRssFeedState: State<AddRssFeedState>) : AddSourcesUiState(addRssFeedState)
  class SourcesState(addRssFeedState: State<AddRssFeedState>) : LoadedState(addRssFeedState)
  class SearchState(addRssFeedState: State<AddRssFeedState>) : LoadedState(addRssFeedState)
}
