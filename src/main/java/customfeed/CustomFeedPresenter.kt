/*
 * Draws a custom feed editor in Jetpack Compose for a bridge activity and keeps the editor's data
 * in the activity's CustomFeedState view model. ContentView collects the view model's flows and
 * hands them, with this presenter, to AnimatedContentBody, which draws the screen that
 * viewModel.currentScreen names. The public show*, read* and AddFiltersScreen members are the
 * entry points for that drawing; most show* wrappers only forward to a private screen composable.
 * The screens are a landing page (title, sources, filters), source review and search, and filter
 * review and search. They keep no feed data of their own and report each choice through callbacks.
 * The companion object builds the launch intent and rebuilds the presenter from it, so a feed
 * section and a navigation origin reach the view model before the first frame.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import app.customfeed.ui.AnimatedContentBody
import app.customfeed.ui.FeedFieldEntry
import app.customfeed.ui.SearchBar
import app.customfeed.ui.SearchResultsContent
import app.customfeed.ui.SourcesLoadingContent
import app.customfeed.ui.filterFlowGrid
import app.customfeed.ui.sourceFlowGrid
import app.customfeed.ui.sourceFlowTwoColumnGrid
import avatars.SourceAvatar
import extras.FlipIntentExtras as IntentExtras
import buttons.TintedIconButton as ActionIcon
import buttons.ActionTextButton
import buttons.ButtonStyles
import buttons.PillButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.ComposeBridgeScreen
import com.flipboard.ui.core.R
import dialogs.ConfirmationDialog
import feeds.FeedFilterSet
import flipboard.core.R as AppResources
import flipboard.service.Section
import theme.TextFieldStyles
import theme.AppTheme
import typography.TextStyles
import java.util.Locale

/**
 * A null section opens an empty editor; a non-null one is loaded into the view model for editing.
 * The activity supplies both the view model and the string resources.
 */
class CustomFeedPresenter(
    val activity: ComponentActivity,
    section: Section?,
    navFrom: String,
) : ComposeBridgePresenter {

    /**
     * The viewModels() delegate scopes the instance to the activity, so it outlives configuration
     * changes. The init block reads it, which creates the instance while the presenter is being
     * built.
     */
    val viewModel: CustomFeedState by activity.viewModels()

    init {
        // navFrom is written on every construction, while setSection runs only for a real section.
        // Building with a null section therefore leaves any section state the view model already
        // holds as it is.
        viewModel.navFrom = navFrom
        if (section != null) {
            viewModel.setSection(section)
        }
    }

    /**
     * The when is an exhaustive expression over the enum, so adding a FeedFilterSet value needs a
     * new branch here and in getRankingDescription, or the code won't compile.
     */
    private fun getRankingTitle(ranking: FeedFilterSet): String = activity.getString(
        when (ranking) {
            FeedFilterSet.personalized -> AppResources.string.custom_feeds_sort_option_personalized_title
            FeedFilterSet.age -> AppResources.string.custom_feeds_sort_option_most_recent_title
        }
    )

    /**
     * The landing screen's expanded filters panel is the only caller, where the description
     * appears under the ranking title.
     */
    private fun getRankingDescription(ranking: FeedFilterSet): String = activity.getString(
        when (ranking) {
            FeedFilterSet.personalized -> AppResources.string.custom_feeds_sort_option_personalized_description
            FeedFilterSet.age -> AppResources.string.custom_feeds_sort_option_most_recent_description
        }
    )

    /**
     * The observer overrides no callback, so the presenter ignores lifecycle events.
     */
    override fun createLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    @Composable
    override fun ContentView() {
        // collectAsState() with no initial value exists only for StateFlow, so each of these view
        // model properties is a StateFlow and the first frame shows its current value.
        val searchText = viewModel.searchText.collectAsState()
        val selectedSources = viewModel.selectedSources.collectAsState()
        val sourceSuggestions = viewModel.sourceSuggestions.collectAsState()
        // The State holders themselves, not their values, go to AnimatedContentBody. The
        // read*ForUi helpers below unwrap such holders.
        val filters = viewModel.filters.collectAsState()

        AppTheme {
            // Changing currentScreen animates between screens; AnimatedContentBody draws each one.
            AnimatedContent(
                targetState = viewModel.currentScreen,
                label = "customfeedPageAnimator",
            ) { screen ->
                AnimatedContentBody(this@CustomFeedPresenter, selectedSources, filters, sourceSuggestions, searchText)(screen, this)
            }
        }
    }

    /**
     * Draws one titled grid for the sources of a single type and draws nothing when there are
     * none. For example, 5 sources with 2 topics called with SourceType.Topic draw a grid titled
     * "Topics (2)".
     */
    private fun LazyListScope.addSourceSection(
        sources: List<SourceItem>,
        type: SourceType,
        isExpanded: Boolean,
        onSourceClick: (SourceItem) -> Unit,
    ) {
        val items = sources.filter { it.type == type }
        // Domain, Source and Unknown map to an empty title. The landing screen never passes those
        // types; it asks only for Topic, RssFeed, Magazine and Profile.
        val sectionTitle = when (type) {
            SourceType.Topic -> "Topics (${items.size})"
            SourceType.Magazine -> "Magazines (${items.size})"
            SourceType.Profile -> "Profiles (${items.size})"
            SourceType.Domain,
            SourceType.Source,
            SourceType.Unknown -> ""
            SourceType.RssFeed -> "Rss Feeds (${items.size})"
        }

        if (items.isNotEmpty()) {
            // Magazines use the two-column grid and every other type uses the flow grid. In both,
            // a tap forwards just the item and drops the grid's second argument.
            if (type == SourceType.Magazine) {
                sourceFlowTwoColumnGrid(sectionTitle, items, false, isExpanded, 0, items.size, null) { feedSource, _ ->
                    onSourceClick(feedSource)
                }
            } else {
                sourceFlowGrid(sectionTitle, items, false, isExpanded, 0, items.size, null) { feedSource, _ ->
                    onSourceClick(feedSource)
                }
            }
        }
    }

    @Composable
    private fun ReviewFiltersScreen(
        existingFilters: List<FilterSource>,
        existingRanking: FeedFilterSet,
        onRankingSelected: (FeedFilterSet) -> Unit,
        onFilterSelected: (FilterSource, Boolean) -> Unit,
        onEditFilters: (FilterType) -> Unit,
        onDone: () -> Unit,
    ) {
        // The filters are copied once at first composition. remember has no keys, so this copy
        // stays in use for as long as the screen remains composed.
        val filters = remember { mutableListOf<FilterSource>().apply { addAll(existingFilters) } }
        // Each filter grid has its own expansion flag, and its show-more action flips that flag.
        var isInclusiveExpanded by remember { mutableStateOf(false) }
        var isExclusiveExpanded by remember { mutableStateOf(false) }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Back and Save both run onDone, so this screen has no separate discard path.
                // Edits leave the screen only through onRankingSelected and onFilterSelected.
                TitleBar(
                    title = "Edit Filters and Sorting",
                    actionText = "Save",
                    isActionEnabled = true,
                    showCloseIcon = false,
                    onBack = onDone,
                    onAction = onDone,
                )

                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = rememberLazyListState(),
                ) {
                    // A fixed key keeps the ranking dropdown's item identity stable across
                    // recompositions of the list.
                    item(key = "review_sorting_option") {
                        LandingPageRankingOption(existingRanking, onRankingSelected)
                    }
                    // Only Inclusive filters whose source type is in filterableSourceTypes are
                    // listed. Entries of other types stay in the list but are not drawn.
                    val inclusiveFilters = filters.filter {
                        it.filterType == FilterType.Inclusive && filterableSourceTypes.contains(it.type)
                    }
                    // Unlike the landing screen, the grid is emitted even when the list is empty.
                    // Its add action passes Inclusive so the next screen knows which list to
                    // extend.
                    filterFlowGrid(
                        "Show me content with:",
                        inclusiveFilters,
                        true,
                        isInclusiveExpanded,
                        onShowMoreClick = { isInclusiveExpanded = !isInclusiveExpanded },
                        onFilterClick = onFilterSelected,
                        onAddFilterClick = { onEditFilters(FilterType.Inclusive) },
                    )
                    val exclusiveFilters = filters.filter {
                        it.filterType == FilterType.Exclusive && filterableSourceTypes.contains(it.type)
                    }
                    // Same as the inclusive grid, with Exclusive passed to the add action and its
                    // own expansion flag.
                    filterFlowGrid(
                        "Don't show me content with:",
                        exclusiveFilters,
                        true,
                        isExclusiveExpanded,
                        onShowMoreClick = { isExclusiveExpanded = !isExclusiveExpanded },
                        onFilterClick = onFilterSelected,
                        onAddFilterClick = { onEditFilters(FilterType.Exclusive) },
                    )
                }
            }
        }

        // The system back gesture runs the same onDone as the title bar.
        BackHandler { onDone() }
    }

    @Composable
    private fun ReviewSourcesScreen(
        existingSources: List<SourceItem>,
        onRemoveSource: (SourceItem, Boolean) -> Unit,
        onAddClicked: () -> Unit,
        onBack: () -> Unit,
    ) {
        // Like the filters screen, the screen keeps a one-time copy of the sources taken at first
        // composition.
        val feedSources = remember { mutableListOf<SourceItem>().apply { addAll(existingSources) } }

        Column(modifier = Modifier.fillMaxSize()) {
            // The Add action goes to onAddClicked. Back, in the title bar or from the system, goes
            // to onBack.
            TitleBar(
                title = "Review Sources",
                actionText = "Add",
                isActionEnabled = true,
                showCloseIcon = false,
                onBack = onBack,
                onAction = onAddClicked,
            )

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.surface_primary)),
                state = rememberLazyListState(),
            ) {
                // Sections are drawn in a fixed order: Topics, RSS Feeds, Magazines, Profiles. An
                // empty section is skipped, and Domain, Source and Unknown items never appear
                // here. A tap passes the item and the grid's boolean to onRemoveSource.
                val topics = feedSources.filter { it.type == SourceType.Topic }
                if (topics.isNotEmpty()) {
                    sourceFlowGrid("Topics", topics, true, false, onShowMoreClick = null, onSourceClick = onRemoveSource)
                }
                val rssFeeds = feedSources.filter { it.type == SourceType.RssFeed }
                if (rssFeeds.isNotEmpty()) {
                    sourceFlowGrid("RSS Feeds", rssFeeds, true, false, onShowMoreClick = null, onSourceClick = onRemoveSource)
                }
                val magazines = feedSources.filter { it.type == SourceType.Magazine }
                if (magazines.isNotEmpty()) {
                    sourceFlowTwoColumnGrid("Magazines", magazines, true, false, onShowMoreClick = null, onSourceClick = onRemoveSource)
                }
                val profiles = feedSources.filter { it.type == SourceType.Profile }
                if (profiles.isNotEmpty()) {
                    sourceFlowGrid("Profiles", profiles, true, false, onShowMoreClick = null, onSourceClick = onRemoveSource)
                }
            }
        }

        BackHandler { onBack() }
    }

    @Composable
    private fun AddFiltersLoadingContent() {
        // The placeholder lists Topic, Domain and Profile, the same three sections that
        // AddFiltersScreen draws once loaded.
        SourcesLoadingContent(types = listOf(SourceType.Topic, SourceType.Domain, SourceType.Profile))
    }

    @Composable
    private fun SelectSourcesErrorContent(
        errorMessage: String,
    ) {
        // The message is drawn in a fixed 48dp row. It serves the add-sources error through
        // showSelectSourcesErrorContent and the add-filters error with an "ERROR: " prefix.
        Text(
            text = errorMessage,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_primary),
            textAlign = TextAlign.Center,
            style = TextStyles.Title.medium,
        )
    }

    @Composable
    private fun SelectSourcesLoadingContent() {
        // The placeholder lists Topic, Magazine and Profile, unlike the filter placeholder, which
        // shows Domain in place of Magazine.
        SourcesLoadingContent(types = listOf(SourceType.Topic, SourceType.Magazine, SourceType.Profile))
    }

    /**
     * The title depends on whether filters are being added to the inclusive or the exclusive list.
     * Back, Done and the system back gesture all run onDoneButtonClicked.
     */
    @Composable
    fun AddFiltersScreen(
        addFiltersState: AddFiltersState,
        filterSuggestionSources: List<SourceItem>,
        filterSearchSources: List<SourceItem>,
        searchBarText: String,
        onSourceSelected: (FilterType, SourceItem, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit,
    ) {
        val filterListTitle = when (addFiltersState.filterType) {
            FilterType.Inclusive -> "Show me content with:"
            FilterType.Exclusive -> "Don't show me content with:"
        }

        Column(modifier = Modifier.fillMaxSize()) {
            TitleBar(
                title = filterListTitle,
                actionText = "Done",
                isActionEnabled = true,
                showCloseIcon = false,
                onBack = onDoneButtonClicked,
                onAction = onDoneButtonClicked,
            )

            SearchBar(searchBarText = searchBarText, onValueChanged = onSearchBarTextChanged, onClearClicked = onSearchBarCleared)
            // A change of addFiltersState fades between the loading, error and content views. Each
            // view receives its own state value, so during a fade the outgoing content still
            // reports its own filter type.
            Crossfade(
                targetState = addFiltersState,
                label = "selectFilterTopicScreenAnimation",
            ) { uiState ->
                when (uiState) {
                    is AddFiltersState.Loading -> {
                        AddFiltersLoadingContent()
                    }
                    is AddFiltersState.Error -> {
                        SelectSourcesErrorContent("ERROR: ${uiState.message}")
                    }
                    is AddFiltersState.Content -> {
                        // A Content state that is also Suggestions shows the suggestion sources.
                        // Any other Content state shows the search results.
                        val items = if (uiState is AddFiltersState.Suggestions) {
                            filterSuggestionSources
                        } else {
                            filterSearchSources
                        }

                        // Crossfade keys its content by state, so these flags start at false again
                        // whenever addFiltersState changes to a different value.
                        var isTopicExpanded by remember { mutableStateOf(false) }
                        var isWebsiteExpanded by remember { mutableStateOf(false) }
                        var isProfileExpanded by remember { mutableStateOf(false) }

                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            state = rememberLazyListState(),
                        ) {
                            // All three sections are always emitted, and an empty one shows its
                            // emptyStateDisplayMessage. Items that are not Topic, Domain or
                            // Profile are dropped from this screen.
                            val topics = items.filter { it.type == SourceType.Topic }
                            sourceFlowGrid(
                                "Topics",
                                topics,
                                true,
                                isTopicExpanded,
                                onShowMoreClick = { isTopicExpanded = !isTopicExpanded },
                                emptyStateDisplayMessage = "No topics in search results",
                            ) { feedSource, isSelected ->
                                onSourceSelected(uiState.filterType, feedSource, isSelected)
                            }

                            val websites = items.filter { it.type == SourceType.Domain }
                            sourceFlowGrid(
                                "Websites",
                                websites,
                                true,
                                isWebsiteExpanded,
                                onShowMoreClick = { isWebsiteExpanded = !isWebsiteExpanded },
                                emptyStateDisplayMessage = "No websites in search results",
                            ) { feedSource, isSelected ->
                                onSourceSelected(uiState.filterType, feedSource, isSelected)
                            }

                            val profiles = items.filter { it.type == SourceType.Profile }
                            sourceFlowGrid(
                                "Profiles",
                                profiles,
                                true,
                                isProfileExpanded,
                                onShowMoreClick = { isProfileExpanded = !isProfileExpanded },
                                emptyStateDisplayMessage = "No profiles in search results",
                            ) { feedSource, isSelected ->
                                onSourceSelected(uiState.filterType, feedSource, isSelected)
                            }
                        }
                    }
                }
            }
        }

        // The system back gesture closes the screen the same way the Done button does.
        BackHandler { onDoneButtonClicked() }
    }

    @Composable
    private fun ShowLoseChangesOnExitDialog(
        isEditing: Boolean,
        stayClicked: () -> Unit,
        exitClicked: () -> Unit,
    ) {
        // exitClicked is bound only to onDismiss, labelled EXIT; both other callback slots run
        // stayClicked. The body text depends on whether an existing feed is being edited.
        ConfirmationDialog(
            stayClicked,
            "STAY",
            stayClicked,
            dismissText = "EXIT",
            onDismiss = exitClicked,
            title = { Text(text = "Discard changes?") },
            text = {
                Text(text = if (isEditing) "Your changes to this feed will be lost." else "Your new feed will be lost.")
            },
        )
    }

    @Composable
    private fun AddSourcesScreen(
        searchText: String,
        addSourcesState: AddSourcesUiState,
        selectedSources: List<SourceItem>,
        suggestedSources: List<SourceItem>,
        onSourceSelected: (SourceItem, Boolean) -> Unit,
        onRssFeedSubmitted: (String) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        // showCloseIcon makes the leading icon a close button instead of an arrow. Back, close and
        // Done all run onDone.
        Column(modifier = Modifier.fillMaxSize()) {
            TitleBar(
                title = "Customize your Feed",
                actionText = "Done",
                isActionEnabled = true,
                showCloseIcon = true,
                onBack = onDone,
                onAction = onDone,
            )

            SearchBar(searchBarText = searchText, onValueChanged = onSearchBarTextChanged, onClearClicked = onSearchBarCleared)

            Crossfade(
                targetState = addSourcesState,
                label = "customfeedCrossFadeAnimation",
            ) { uiState ->
                // The search's results, or the current selection followed by the suggestions. A
                // feed added by its address in the RSS form goes to onRssFeedSubmitted.
                SearchResultsContent(
                    this@CustomFeedPresenter,
                    (selectedSources + suggestedSources).distinctBy { it.remoteid },
                    suggestedSources,
                    onSourceSelected,
                    searchText,
                    onRssFeedSubmitted,
                ).renderContent(uiState)
            }
        }

        BackHandler { onDone() }
    }

    @Composable
    private fun SourcesCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        sources: List<SourceItem>,
    ) {
        // The detailed text appears only when the section is enabled and has sources. The caller
        // passes isSourcesEnabled as isEnabled, so a disabled section always shows the prompt
        // text.
        val text = if (sources.isNotEmpty() && isEnabled) {
            // Only topics, magazines and profiles go into the sentence, so RSS feeds are left out
            // of the text. If every source is an RSS feed, the result stays empty and only "Click
            // here for more details." is shown.
            val topics = sources.filter { it.type == SourceType.Topic }
            val magazines = sources.filter { it.type == SourceType.Magazine }
            val profiles = sources.filter { it.type == SourceType.Profile }

            var result = ""
            if (topics.isNotEmpty()) {
                val topicCount = topics.size
                var topicText = ""
                // The first three topics are named. An "and " comes before the third only when
                // there are exactly three, and a ", " follows each topic except the last. Three
                // topics give "#t1, #t2, and #t3"; two give "#t1, #t2".
                topics.take(3).forEachIndexed { index, topic ->
                    if (index == 2 && topicCount == 3) {
                        topicText += "and "
                    }
                    topicText += "#${topic.title}"
                    if (index < topicCount - 1) {
                        topicText += ", "
                    }
                }
                // With more than three topics, every named topic keeps its comma and the rest are
                // counted. Five topics give "#t1, #t2, #t3, and 2 other topics".
                if (topics.size > 3) {
                    topicText += "and ${topicCount - 3} other topics"
                }
                // The topic part ends with ". " when nothing follows it and with ", " otherwise.
                result = topicText + if (profiles.isEmpty() && magazines.isEmpty()) ". " else ", "
            }

            // One topic, two magazines and one profile build "#t1, " then "2 magazines " then ", "
            // then "as well as 1 user profile. ", followed by the closing sentence.
            if (magazines.isNotEmpty()) {
                result += if (magazines.size == 1) "1 magazine " else "${magazines.size} magazines "
                result += if (profiles.isNotEmpty()) ", " else ". "
            }
            if (profiles.isNotEmpty()) {
                // "as well as" is added only when something comes before the profiles.
                if (magazines.isNotEmpty() || topics.isNotEmpty()) {
                    result += "as well as "
                }
                result += if (profiles.size == 1) "1 user profile. " else "${profiles.size} user profiles. "
            }
            result + "Click here for more details."
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }

        Text(
            text = text,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = TextStyles.Body.small,
        )
    }

    @Composable
    private fun FiltersCollapsedSummary(
        modifier: Modifier,
        isEnabled: Boolean,
        filters: List<FilterSource>,
    ) {
        // filters.size counts every entry, whatever its filterType or source type, including
        // filters that the expanded lists do not draw.
        val text = if (filters.isNotEmpty() && isEnabled) {
            "${filters.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }

        Text(
            text = text,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = TextStyles.Body.small,
        )
    }

    /**
     * The back icon appears only when onBack is non-null. The title takes a weight of 1, so it is
     * centred in the space between the icon and the action button rather than across the whole
     * row.
     */
    @Composable
    private fun TitleBar(
        title: String,
        isActionPrimary: Boolean = false,
        actionText: String,
        isActionEnabled: Boolean,
        showCloseIcon: Boolean,
        onBack: (() -> Unit)?,
        onAction: () -> Unit,
    ) {
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                ActionIcon(
                    if (showCloseIcon) Icons.Filled.Close else Icons.Filled.ArrowBack,
                    onBack,
                    tint = colorResource(R.color.text_primary),
                )
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f, true),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Title.medium,
            )
            ActionTextButton(
                text = actionText,
                onClick = onAction,
                modifier = Modifier.padding(end = 16.dp),
                isPrimary = isActionPrimary,
                enabled = isActionEnabled,
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun LandingPageRankingOption(
        ranking: FeedFilterSet,
        onRankingSelected: (FeedFilterSet) -> Unit,
    ) {
        // The dropdown's open state is local to this composable. The shown ranking changes only
        // when the caller passes a new ranking.
        val expanded = remember { mutableStateOf(false) }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
        ) {
            // Tapping the anchor flips the menu open or closed, and dismissing it closes it.
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = !expanded.value },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // menuAnchor with PrimaryNotEditable makes the read-only title text the control
                // that opens the menu.
                Text(
                    text = getRankingTitle(ranking),
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    color = colorResource(R.color.text_primary),
                    style = TextStyles.Section.medium,
                )
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    // Every enum value is listed in declaration order. A choice closes the menu
                    // before it reports the option, and the same option can be reported again.
                    FeedFilterSet.values().forEach { option ->
                        DropdownMenuItem(
                            text = { Text(text = getRankingTitle(option)) },
                            onClick = {
                                expanded.value = false
                                onRankingSelected(option)
                            },
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun LandingScreen(
        state: CustomFeedUiState,
        highlightFinish: Boolean,
        titleFieldText: String,
        title: String,
        imageUrl: String,
        ranking: FeedFilterSet,
        sources: List<SourceItem>,
        filters: List<FilterSource>,
        onNavigate: (CustomFeedScreen) -> Unit,
        onSourceClick: (SourceItem) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleDone: () -> Unit,
        onSectionSelected: (CustomFeedStep) -> Unit,
        onBack: () -> Unit,
        onFinish: () -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The arguments are, in order: an empty title, highlightFinish as the primary style,
            // "Finish", enabled only when state.canFinish, a close icon, then onBack and onFinish.
            TitleBar("", highlightFinish, "Finish", state.canFinish, true, onBack, onFinish)

            val focusManager = LocalFocusManager.current
            val titleFocusRequester = remember { FocusRequester() }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field shows the text uppercased with Locale.ROOT, so the display does not
                // change with the device locale.
                FeedFieldEntry(
                    Modifier
                        .weight(1f, true)
                        .height(60.dp),
                    titleFieldText.uppercase(Locale.ROOT),
                    onTitleChanged,
                    textStyle = TextStyles.Section.medium,
                    colors = TextFieldStyles.titleColors,
                    placeholder = "Title",
                    focusRequester = titleFocusRequester,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Default)
                        },
                        onNext = {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Default)
                        },
                    ),
                    onFocusChanged = { focusState ->
                        if (focusState.hasFocus && state.focusedSection != CustomFeedStep.EditTitle) {
                            // Gaining focus selects EditTitle, and the check stops repeated focus
                            // events from selecting it again. Losing focus with an empty field
                            // changes nothing.
                            onSectionSelected(CustomFeedStep.EditTitle)
                        }
                        // Leaving a non-empty title field commits it
                        if (titleFieldText.isNotEmpty() && !focusState.hasFocus) {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Default)
                        }
                    },
                )

                // With no title yet, the button reads SET even when the field is not focused.
                val isTitleEditing = state.focusedSection == CustomFeedStep.EditTitle || !state.hasTitle
                PillButton(
                    if (isTitleEditing) "SET" else "EDIT",
                    {
                        // SET runs the same commit sequence as the keyboard actions. EDIT selects
                        // EditTitle before asking for focus, so the focus handler finds EditTitle
                        // already selected and does not select it a second time.
                        if (isTitleEditing) {
                            onTitleDone()
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Default)
                        } else {
                            onSectionSelected(CustomFeedStep.EditTitle)
                            titleFocusRequester.requestFocus()
                        }
                    },
                    Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    true,
                    if (state.hasTitle) ButtonStyles.secondaryColors else ButtonStyles.primaryColors,
                )
            }

            // Once a title exists, the row shows the title parameter with its avatar, not the text
            // being typed in the field. Without one, tapping the prompt focuses the field.
            if (state.hasTitle) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(modifier = Modifier.width(16.dp))
                    SourceAvatar(
                        22.dp,
                        title,
                        imageUrl,
                        fallbackIcon = null,
                        borderColor = colorResource(R.color.border_stroke),
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = title,
                            color = colorResource(R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyles.Title.small,
                        )
                    }
                }
            } else {
                Text(
                    text = "Name your custom feed",
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable { titleFocusRequester.requestFocus() },
                    color = colorResource(R.color.text_primary),
                    style = TextStyles.Body.medium,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Sources unlock once the feed has a title or already has sources, so an opened feed
            // with sources but no title still allows editing them.
            val isSourcesEnabled = state.hasTitle || state.hasSources
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Sources",
                    modifier = Modifier
                        .weight(1f, true)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(enabled = isSourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Sources)
                        },
                    color = colorResource(if (isSourcesEnabled) R.color.text_primary else R.color.text_dim),
                    style = TextStyles.Section.medium,
                )
                if (isSourcesEnabled) {
                    // With sources present, EDIT opens the review screen; otherwise SELECT goes
                    // straight to the search screen.
                    PillButton(
                        if (state.hasSources) "EDIT" else "SELECT",
                        {
                            if (state.hasSources) {
                                onNavigate(CustomFeedScreen.ReviewSources)
                            } else {
                                onNavigate(CustomFeedScreen.AddSources)
                            }
                        },
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        true,
                        if (!state.hasSources) ButtonStyles.primaryColors else ButtonStyles.secondaryColors,
                    )
                }
            }

            // The full list appears only when Sources is the focused section, has items and is
            // enabled. Otherwise the summary shows, and tapping it focuses Sources. weight(1f,
            // false) lets the list shrink to its content while never taking more than the space
            // left.
            if (state.focusedSection == CustomFeedStep.Sources && sources.isNotEmpty() && isSourcesEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    addSourceSection(sources, SourceType.Topic, true, onSourceClick)
                    addSourceSection(sources, SourceType.RssFeed, true, onSourceClick)
                    addSourceSection(sources, SourceType.Magazine, true, onSourceClick)
                    addSourceSection(sources, SourceType.Profile, true, onSourceClick)
                }
            } else {
                SourcesCollapsedSummary(
                    Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = isSourcesEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Sources)
                        },
                    isSourcesEnabled,
                    sources,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Filters depend only on having sources; a title alone does not unlock them.
            val isFiltersEnabled = state.hasSources
            Row {
                Text(
                    text = "Filters (optional)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1f, true)
                        .clickable(enabled = isFiltersEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Filters)
                        },
                    color = colorResource(if (isFiltersEnabled) R.color.text_primary else R.color.text_dim),
                    style = TextStyles.Section.medium,
                )
                if (isFiltersEnabled) {
                    // ADD and EDIT both open the filter review screen; only the label and colours
                    // differ.
                    PillButton(
                        if (filters.isEmpty()) "ADD" else "EDIT",
                        { onNavigate(CustomFeedScreen.ReviewFilters) },
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        colors = if (filters.isEmpty()) ButtonStyles.primaryColors else ButtonStyles.secondaryColors,
                    )
                }
            }

            // The panel opens only when Filters is focused and enabled. It starts with the current
            // ranking's title and description as read-only text.
            if (state.focusedSection == CustomFeedStep.Filters && isFiltersEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .fillMaxWidth()
                        .background(colorResource(R.color.surface_primary)),
                    state = rememberLazyListState(),
                ) {
                    item(key = "rankingSelectionItem") {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(text = getRankingTitle(ranking), style = TextStyles.Section.medium)
                            Text(text = getRankingDescription(ranking), style = TextStyles.Body.small)
                        }
                    }
                    // These lists use the same filterType and filterableSourceTypes tests as the
                    // review screen, but an empty list is skipped.
                    val inclusiveFilters = filters.filter {
                        it.filterType == FilterType.Inclusive && filterableSourceTypes.contains(it.type)
                    }
                    if (inclusiveFilters.isNotEmpty()) {
                        // Filters are read-only here. A tap goes to onSourceClick, which the
                        // landing screen wires to taking the filter out of the feed.
                        filterFlowGrid(
                            "Show me content with:",
                            inclusiveFilters,
                            false,
                            true,
                            0,
                            null,
                            { filterSource, _ -> onSourceClick(filterSource) },
                        )
                    }
                    val exclusiveFilters = filters.filter {
                        it.filterType == FilterType.Exclusive && filterableSourceTypes.contains(it.type)
                    }
                    if (exclusiveFilters.isNotEmpty()) {
                        filterFlowGrid(
                            "Don't show me content with:",
                            exclusiveFilters,
                            false,
                            true,
                            0,
                            null,
                            { filterSource, _ -> onSourceClick(filterSource) },
                        )
                    }
                }
            } else {
                FiltersCollapsedSummary(
                    Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = isFiltersEnabled) {
                            focusManager.clearFocus()
                            onSectionSelected(CustomFeedStep.Filters)
                        },
                    isFiltersEnabled,
                    filters,
                )
            }
        }

        // The system back gesture runs the same onBack as the close icon.
        BackHandler { onBack() }
    }

    // The editor's screens as AnimatedContentBody and SearchResultsContent draw them.

    fun readSelectedSourcesForUi(state: State<List<SourceItem>>): List<SourceItem> = state.value

    /**
     * Like its siblings, this returns State.value. Read during composition, that value subscribes
     * the calling scope, which recomposes when the value changes.
     */
    fun readFilterListForUi(state: State<List<FilterSource>>): List<FilterSource> = state.value

    fun readSearchTextForUi(state: State<String>): String = state.value

    fun readSourceSuggestionsForUi(state: State<List<SourceItem>>): List<SourceItem> = state.value

    /**
     * A public wrapper around the private add-sources loading placeholder.
     */
    @Composable
    fun showSelectSourcesLoadingContent() = SelectSourcesLoadingContent()

    @Composable
    fun showSelectSourcesErrorContent(message: String) = SelectSourcesErrorContent(message)

    /**
     * The parameters are renamed on the way through: selectionReady becomes highlightFinish, title
     * becomes the text field's content, feedTitle becomes the displayed title, onTextSubmit
     * becomes onTitleDone and onSubmit becomes onFinish.
     */
    @Composable
    fun showLandingScreen(
        selectionState: CustomFeedUiState,
        selectionReady: Boolean,
        title: String,
        feedTitle: String,
        imageUrl: String,
        ranking: FeedFilterSet,
        selectedFeedSources: List<SourceItem>,
        filters: List<FilterSource>,
        onNavigate: (CustomFeedScreen) -> Unit,
        onSourceClick: (SourceItem) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTextSubmit: () -> Unit,
        onSectionSelected: (CustomFeedStep) -> Unit,
        onBack: () -> Unit,
        onSubmit: () -> Unit,
    ) = LandingScreen(
        selectionState, selectionReady, title, feedTitle, imageUrl, ranking, selectedFeedSources, filters,
        onNavigate, onSourceClick, onTitleChanged, onTextSubmit, onSectionSelected, onBack, onSubmit,
    )

    /** The dialog tells whether an opened feed's changes or a new feed would be lost. */
    @Composable
    fun showLoseChangesDialog(hasChanges: Boolean, onCancel: () -> Unit, onConfirm: () -> Unit) {
        // When hasChanges is false, nothing is composed and neither callback runs. isEditing is
        // read from the view model, not passed in.
        if (hasChanges) ShowLoseChangesOnExitDialog(viewModel.isEditing, onCancel, onConfirm)
    }

    /**
     * onToggleSource reaches the review screen as its remove-source callback.
     */
    @Composable
    fun showReviewSourcesScreen(
        selectedFeedSources: List<SourceItem>,
        onToggleSource: (SourceItem, Boolean) -> Unit,
        onAddSourceClick: () -> Unit,
        onBack: () -> Unit,
    ) = ReviewSourcesScreen(selectedFeedSources, onToggleSource, onAddSourceClick, onBack)

    /**
     * sourceList becomes the selected sources, which are listed before the suggestions and win
     * when both share a remoteid.
     */
    @Composable
    fun showAddSourcesScreen(
        searchText: String,
        addSourcesState: AddSourcesUiState,
        sourceList: List<SourceItem>,
        sourceSuggestions: List<SourceItem>,
        onToggleSource: (SourceItem, Boolean) -> Unit,
        onRssRequested: (String) -> Unit,
        onInputCleared: () -> Unit,
        onSearchQueryChanged: (String) -> Unit,
        onBack: () -> Unit,
    ) = AddSourcesScreen(
        searchText, addSourcesState, sourceList, sourceSuggestions, onToggleSource, onRssRequested, onInputCleared, onSearchQueryChanged, onBack,
    )

    /**
     * onDeleteFilter becomes the filter tap handler, and onFinishManageFilters is the single exit
     * used by back, Save and the system back gesture.
     */
    @Composable
    fun showReviewFiltersScreen(
        filters: List<FilterSource>,
        ranking: FeedFilterSet,
        onRankingSelected: (FeedFilterSet) -> Unit,
        onDeleteFilter: (FilterSource, Boolean) -> Unit,
        onAddFilterClick: (FilterType) -> Unit,
        onFinishManageFilters: () -> Unit,
    ) = ReviewFiltersScreen(filters, ranking, onRankingSelected, onDeleteFilter, onAddFilterClick, onFinishManageFilters)

    companion object {
        // Builds a bridge intent for the CustomFeeds screen and stores the section, which may be
        // null, and navFrom as extras. fromIntent reads the same extras back.
        private fun buildIntent(context: Context, section: Section?, navFrom: String): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, ComposeBridgeScreen.CustomFeeds)
            IntentExtras.putSection(intent, section)
            IntentExtras.putNavFrom(intent, navFrom)
            return intent
        }

        // A missing navFrom extra becomes "unknown". The section read back goes straight to the
        // constructor, so a missing section opens the editor empty.
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedPresenter =
            CustomFeedPresenter(
                activity,
                IntentExtras.getSection(intent),
                IntentExtras.getNavFrom(intent) ?: "unknown",
            )

        // Passes a null section, so the new presenter's init skips setSection and the editor
        // starts with no feed loaded.
        fun startNew(context: Context, navFrom: String) {
            context.startActivity(buildIntent(context, null, navFrom))
        }

        // Stores the section in the intent so the rebuilt presenter loads it into the view model
        // for editing.
        fun startEditing(context: Context, section: Section, navFrom: String) {
            context.startActivity(buildIntent(context, section, navFrom))
        }
    }
}
