/*
 * Renders the add-sources body from an AddSourcesUiState. Loading and error states are handed to
 * the presenter's own content, and a loaded state becomes a lazy column of up to four sections:
 * topics, RSS feeds, magazines and profiles. The items come from one of two prebuilt lists, chosen
 * by the state's subtype, and are split by SourceType. Each section keeps its own remembered
 * expand flag. In search mode every section is shown even when it is empty, and an add-RSS-feed
 * footer is placed under the RSS feeds.
 */
package app.customfeed.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Holds both the browse list and the search list so renderContent can pick one by state subtype;
 * the two callbacks go unchanged to section clicks and to the RSS footer.
 */
internal class SearchResultsContent(
    private val presenter: CustomFeedPresenter,
    private val sourcesItems: List<SourceItem>,
    private val searchItems: List<SourceItem>,
    private val onSourceSelected: (SourceItem, Boolean) -> Unit,
    private val rssUrl: String,
    private val onRssFeedSubmitted: (String) -> Unit,
) {
    @Composable
    internal fun renderContent(uiState: AddSourcesUiState) {
        // The error text is shown with an ERROR: prefix, so a message of timeout displays as
        // ERROR: timeout.
        when (uiState) {
            is AddSourcesUiState.LoadingState -> presenter.showSelectSourcesLoadingContent()
            is AddSourcesUiState.ErrorState -> presenter.showSelectSourcesErrorContent(
                message = "ERROR: ${uiState.message}",
            )

            is AddSourcesUiState.LoadedState -> {
                // A LoadedState that is neither SearchState nor SourcesState gets an empty list.
                // In that case no section is drawn, because each one needs SearchState or a
                // non-empty filtered list.
                val items = when (uiState) {
                    is AddSourcesUiState.SearchState -> searchItems
                    is AddSourcesUiState.SourcesState -> sourcesItems
                    else -> emptyList()
                }
                // The expand flags are remembered inside this branch, so they survive
                // recomposition and survive switching between search and sources. They reset once
                // the state leaves LoadedState and the branch leaves composition.
                var topicsExpanded by remember { mutableStateOf(false) }
                var rssExpanded by remember { mutableStateOf(false) }
                var magazinesExpanded by remember { mutableStateOf(false) }
                var profilesExpanded by remember { mutableStateOf(false) }

                // The filtered lists and section checks are recomputed each time the lazy content
                // block runs, and each filter keeps the order of the source list.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        // === Topics Section ===
                        val topics = items.filter { it.type == SourceType.Topic }
                        if (uiState is AddSourcesUiState.SearchState || topics.isNotEmpty()) {
                            // In search mode this section is drawn even with zero topics, which is
                            // the only case where its empty-state message can appear. Outside
                            // search, an empty list skips the section entirely.
                            sourceFlowGrid(
                                headerText = "Topics",
                                feedSources = topics,
                                areSourcesSelectable = true,
                                showAll = topicsExpanded,
                                onShowMoreClick = { topicsExpanded = !topicsExpanded },
                                emptyStateDisplayMessage = "No topics in search results",
                                onSourceClick = onSourceSelected,
                            )
                        }

                        // === RSS Feeds Section ===
                        val rssFeeds = items.filter { it.type == SourceType.RssFeed }
                        // Always show the RSS Feeds section in search mode
                        if (uiState is AddSourcesUiState.SearchState || rssFeeds.isNotEmpty()) {
                            // Unlike the other sections, RSS feeds pass shownSourceCount = 5 and
                            // no empty-state message, so an empty search shows only the header and
                            // the footer below.
                            sourceFlowGrid(
                                headerText = "RSS Feeds",
                                feedSources = rssFeeds,
                                areSourcesSelectable = true,
                                showAll = rssExpanded,
                                onShowMoreClick = { rssExpanded = !rssExpanded },
                                shownSourceCount = 5,
                                emptyStateDisplayMessage = null,
                                onSourceClick = onSourceSelected,
                            )
                            // The footer is added only in search mode. An RSS section shown
                            // because browse results contain feeds has no add entry.
                            if (uiState is AddSourcesUiState.SearchState) {
                                // A fixed key keeps the footer's lazy-item identity stable as the
                                // sections above it change size.
                                item(key = "add_rss_feed_footer") {
                                    with(
                                        AddRssFeedFooterContent(
                                            uiState = uiState,
                                            rssUrl = rssUrl,
                                            onRssFeedSubmitted = onRssFeedSubmitted,
                                        )
                                    ) {
                                        // The footer object is rebuilt each time this item
                                        // composes, using the current uiState, URL and callback.
                                        renderRssFeedFooter()
                                    }
                                }
                            }
                        }

                        // === Magazines Section ===
                        val magazines = items.filter { it.type == SourceType.Magazine }
                        if (uiState is AddSourcesUiState.SearchState || magazines.isNotEmpty()) {
                            // Magazines use the two-column grid builder instead of sourceFlowGrid,
                            // with the same selection and expand wiring.
                            sourceFlowTwoColumnGrid(
                                headerText = "Magazines",
                                feedSources = magazines,
                                areSourcesSelectable = true,
                                showAll = magazinesExpanded,
                                onShowMoreClick = { magazinesExpanded = !magazinesExpanded },
                                emptyStateDisplayMessage = "No magazines in search results",
                                onSourceClick = onSourceSelected,
                            )
                        }

                        // === Profiles Section ===
                        val profiles = items.filter { it.type == SourceType.Profile }
                        if (uiState is AddSourcesUiState.SearchState || profiles.isNotEmpty()) {
                            // Profiles follow the topics pattern: they are selectable, have their
                            // own expand flag, and show an empty message only in search mode.
                            sourceFlowGrid(
                                headerText = "Profiles",
                                feedSources = profiles,
                                areSourcesSelectable = true,
                                showAll = profilesExpanded,
                                onShowMoreClick = { profilesExpanded = !profilesExpanded },
                                emptyStateDisplayMessage = "No profiles in search results",
                                onSourceClick = onSourceSelected,
                            )
                        }
                    },
                    state = rememberLazyListState(),
                )
            }
        }
    }
}
