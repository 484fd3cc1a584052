/*
 * Builds the Compose pieces of a custom-feed setup screen: text entry fields, a search bar, a
 * Following/Recommended tab switch, an inline form for adding an RSS feed, and shimmering loading
 * placeholders. The LazyListScope extensions at the end are called inside a lazy list's content
 * block. Each adds one sticky header and one item holding a flow grid of filters or sources. Most
 * composables take their values as parameters and report events through callbacks. Remembered
 * state lives in AddRssEntryItem (the typed URL and whether the form shows), SourcesLoadingContent
 * (random box widths) and the animations. Every loading box is painted with shimmerBrush, whose
 * infinite transition sweeps a gradient across it.
 */
@file:OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)

package app.customfeed.ui

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buttons.ActionButtonDefaults
import buttons.ActionTextButton
import buttons.IconActionButton
import com.flipboard.ui.core.R
import flipboard.core.R as AppResources
import kotlin.random.Random
import modifiers.decorated
import theme.TextFieldStyles
import theme.TextStyles

/**
 * Wraps a Material TextField with an optional error caption below it. The modifier goes on the
 * outer Column, so sizing and padding apply to the field and caption together, while the focus
 * hooks sit on the TextField itself. The focusRequester default is a new FocusRequester made on
 * each call, so a caller that wants to move focus here must pass its own remembered instance.
 */
@Composable
fun FeedFieldEntry(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Body.regular,
    colors: TextFieldColors = TextFieldStyles.entryColors,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChanged: (FocusState) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    Column(modifier = modifier) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.onFocusChanged(onFocusChanged).focusRequester(focusRequester),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                if (placeholder != null) {
                    // The placeholder slot is always passed; with a null placeholder it composes
                    // nothing, so the field shows no hint. The hint uses the same textStyle as
                    // typed text, so the two match in size.
                    Text(placeholder, style = textStyle)
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors,
        )
        // The caption needs both conditions: isError with a null message shows nothing, and a
        // message with isError false stays hidden. isError is not passed to the TextField, so it
        // changes no field colors; it only gates this caption.
        if (isError && errorMessage != null) {
            Text(
                errorMessage,
                modifier = Modifier.padding(8.dp),
                color = colorResource(id = AppResources.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

/**
 * Tab row switching between "Following" and "Recommended". It holds no state of its own;
 * [onClick] is only called when the tab that is not selected gets tapped.
 */
@Composable
fun FollowingOrRecommendedTextSwitch(checked: Boolean, onClick: () -> Unit = {}) {

    // Order matters: index 0 is Following and index 1 is Recommended, matching selectedIndex
    // below.
    val options = listOf("Following", "Recommended")
    // TabRow splits its width evenly, so each of the two tabs gets 150 dp.
    val boxModifier = Modifier.width(300.dp).height(48.dp)

    val backgroundColor = colorResource(id = R.color.surface_primary)
    val contentColor = colorResource(id = AppResources.color.brand_red)

    // checked = true selects Recommended (index 1), false selects Following (index 0). The row
    // always shows what checked says, so the caller must flip checked in response to onClick for a
    // tap to take effect.
    val selectedIndex = if (checked) 1 else 0
    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = boxModifier,
        backgroundColor = backgroundColor,
        contentColor = contentColor,
    ) {
        options.forEachIndexed { index, label ->
            Tab(
                selected = selectedIndex == index,
                onClick = { if (selectedIndex != index) onClick() },
                modifier = Modifier,
                text = { Text(label) }
            )
        }
    }
}

/**
 * Placeholder for one magazine tile. weight(1f) inside RowScope means two of these in one Row
 * split its width equally. targetValue 500 moves the gradient end from 0 to 500 px in the same
 * 1000 ms as the default 1000, giving a shorter, slower sweep.
 */
@Composable
fun RowScope.MagazineLoadingItem() {
    Box(modifier = Modifier.padding(4.dp).height(96.dp).weight(1f).background(shimmerBrush(targetValue = 500f)))
}

/**
 * Pill-shaped profile placeholder: 36 dp corners on a 32 dp-tall box are clamped to half the
 * height, giving fully round ends. clip comes before background, so the shimmer is cut to that
 * shape.
 */
@Composable
fun ProfileLoadingItem(width: Dp) {
    Box(modifier = Modifier.padding(4.dp).height(32.dp).width(width).clip(RoundedCornerShape(36.dp)).background(shimmerBrush()))
}

/**
 * Controlled search field: the text comes from searchBarText, and every edit goes to
 * onValueChanged. The clear icon only calls onClearClicked, so the caller must reset the text.
 * Focus is dropped two ways, by the keyboard's Search action and by a hardware Enter key.
 */
@Composable
fun SearchBar(modifier: Modifier = Modifier, searchBarText: String, onValueChanged: (String) -> Unit, onClearClicked: () -> Unit) {

    val focusManager = LocalFocusManager.current
    val fieldModifier = modifier
        .wrapContentHeight()
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp)
        .onKeyEvent {
            // Enter drops the focus, which also closes the keyboard
            return@onKeyEvent when {
                // Only the key code is checked, not whether the key is going down or up, so either
                // event clears focus. Returning true consumes the event, so the field does not
                // also act on the Enter.
                it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER -> {
                    focusManager.clearFocus()
                    true
                }
                else -> false
            }
        }
    TextField(
        modifier = fieldModifier,
        value = searchBarText,
        onValueChange = onValueChanged,
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = { Text("Search") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // The clear button sits in AnimatedVisibility tied to non-empty text. It animates
                // in with the first character and out once the text becomes empty.
                IconButton(onClick = onClearClicked) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = R.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(id = R.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * Chevron that points to 90 degrees when expanded and -90 when collapsed. updateTransition
 * animates the 180-degree turn whenever expanded changes instead of snapping.
 */
@Composable
fun ShowMoreExpandableButton(expanded: Boolean, onExpandClicked: () -> Unit) {
    val transition = updateTransition(expanded, label = "Show more transition")
    val rotation by transition.animateFloat(label = "Show more animation") { isExpanded ->
        if (isExpanded) 90f else -90f
    }
    IconActionButton(AppResources.drawable.ic_chevron, onExpandClicked, Modifier.rotate(rotation).size(24.dp))
}

/**
 * Placeholder layout for the sources screen: one heading and block of shimmer boxes per entry in
 * types. Sections always appear in the order Topics, Websites, Magazines, Profiles, whatever the
 * order of the list. Passing a subset of types drops the other sections.
 */
@Composable
fun SourcesLoadingContent(
    count: Int = 15,
    widthRange: IntRange = 50..100,
    rows: Int = 15,
    profileCount: Int = 15,
    types: List<SourceType> = listOf(SourceType.Topic, SourceType.Domain, SourceType.Magazine, SourceType.Profile)
) {
    // remember keeps the random widths fixed across recompositions, so the boxes don't change size
    // while shimmering. With the defaults, the list holds 15 widths, each from 50 to 100
    // inclusive. Topics and Websites both read the same list, so their boxes have identical
    // widths.
    val widths by remember { mutableStateOf(List(count) { widthRange.random() }) }
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        if (types.contains(SourceType.Topic)) {
            Text(
                "Topics",
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                // 0..<count runs from 0 to count - 1; count 0 leaves an empty flow row under the
                // heading.
                for (index in 0..<count) {
                    TopicLoadingItem(widths[index].dp)
                }
            }
        }

        if (types.contains(SourceType.Domain)) {
            Text(
                "Websites",
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (index in 0..<count) {
                    TopicLoadingItem(widths[index].dp)
                }
            }
        }

        if (types.contains(SourceType.Magazine)) {
            Text(
                "Magazines",
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            Box(modifier = Modifier.padding(16.dp)) {
                // Two tiles per row is controlled by rows / 2, which is integer division. The
                // default 15 gives 7 rows (14 tiles), and rows = 1 gives no tiles.
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Two magazine placeholders per row
                    for (index in 0 ..< rows / 2) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            MagazineLoadingItem()
                            MagazineLoadingItem()
                        }
                    }
                }
            }
        }
        if (types.contains(SourceType.Profile)) {
            Text(
                "Profiles",
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                // Profile boxes reuse the first profileCount entries of widths, which holds count
                // entries, so profileCount must not exceed count.
                for (index in 0..<profileCount) {
                    ProfileLoadingItem(widths[index].dp)
                }
            }
        }
    }
}

/**
 * Rectangular 32 dp-high placeholder with no clip, used by both the Topics and Websites sections.
 * targetValue 2000 moves the gradient end twice as far per 1000 ms as the default, giving a faster
 * sweep.
 */
@Composable
fun TopicLoadingItem(width: Dp) {
    Box(modifier = Modifier
        .padding(4.dp)
        .height(32.dp)
        .width(width)
        .background(shimmerBrush(targetValue = 2000f)))
}

/**
 * Two-state card. Collapsed, it is a tappable prompt; tapping it shows a URL field, an error line
 * and CANCEL / ADD FEED buttons. Whether submission is allowed and any error come from
 * addRssFeedState, which the caller owns. This composable only keeps the typed URL and which state
 * is shown.
 */
@Composable
fun AddRssEntryItem(modifier: Modifier = Modifier, addRssFeedState: AddRssFeedState, initialUrlEntry: String, onAddSubmitted: (String) -> Unit) {
    // initialUrlEntry seeds rssUrl only on first composition. remember has no key, so later
    // changes to initialUrlEntry do not replace text already held here.
    var rssUrl by remember { mutableStateOf(initialUrlEntry) }
    var showAddFeedForm by remember { mutableStateOf(false) }
    val focusRequester = FocusRequester()
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = colorResource(id = R.color.surface_tertiary),
        elevation = 4.dp
    ) {
        if (showAddFeedForm) {
            Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                Text(
                    text = "Enter the full url for the RSS feed to add.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    color = colorResource(id = R.color.text_primary),
                    style = TextStyles.Body.regular
                )
                TextField(
                    modifier = Modifier
                        .background(colorResource(R.color.surface_secondary))
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .focusRequester(focusRequester),
                    value = rssUrl,
                    onValueChange = { rssUrl = it },
                    textStyle = TextStyles.Body.medium,
                    placeholder = { Text("https://") },
                    // The keyboard submits only when the ADD FEED button would
                    keyboardActions = KeyboardActions(
                        onDone = { if (addRssFeedState.isSubmittable) onAddSubmitted(rssUrl) },
                        onNext = { if (addRssFeedState.isSubmittable) onAddSubmitted(rssUrl) }
                    ),
                    singleLine = true,
                    maxLines = 1,
                    colors = TextFieldStyles.urlColors
                )

                // The error line shows whenever addRssFeedState carries a non-null message,
                // regardless of isSubmittable.
                addRssFeedState.errorMessage?.let { errorMessage ->
                    Text(
                        errorMessage,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = colorResource(id = AppResources.color.brand_red),
                        style = TextStyles.Body.regular
                    )
                }

                // Three equal weights (CANCEL, an empty spacer, ADD FEED) give each a third of the
                // width, pushing the buttons to the two ends.
                Row(modifier = Modifier.fillMaxWidth()) {
                    // CANCEL only hides the form; rssUrl keeps what was typed, so reopening shows
                    // the previous entry.
                    ActionTextButton(
                        "CANCEL",
                        MaterialTheme.typography.button,
                        { showAddFeedForm = false },
                        Modifier.height(44.dp).weight(1f),
                        false,
                        colors = ActionButtonDefaults.colors,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                    Spacer(modifier = Modifier.height(44.dp).weight(1f))
                    // Submits the current rssUrl. showAddFeedForm is not reset here, so the form
                    // stays open and the caller reports the outcome through addRssFeedState.
                    ActionTextButton(
                        "ADD FEED",
                        MaterialTheme.typography.button,
                        { onAddSubmitted(rssUrl) },
                        Modifier.height(44.dp).weight(1f),
                        addRssFeedState.isSubmittable,
                        indicatorSize = 16.dp,
                        colors = ActionButtonDefaults.colors,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                }
            }
            // This effect sits inside the form branch, so it runs each time the form enters
            // composition, moving focus into the URL field on every opening. Keyed on Unit, it
            // does not rerun while the form stays shown.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        } else {
            // The whole row is the tap target; tapping anywhere on it opens the form.
            Row(
                modifier = Modifier.fillMaxWidth().decorated().clickable { showAddFeedForm = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Not seeing the RSS feed you want? Tap here to add one.",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .align(Alignment.CenterVertically),
                    color = colorResource(id = R.color.text_primary),
                    textAlign = TextAlign.Start,
                    style = TextStyles.Body.medium
                )
            }
        }
    }
}

/**
 * Clickable box with a dashed outline drawn behind an icon and an upper-cased label. The ripple is
 * bounded, so press feedback stays inside the box.
 */
@Composable
fun DashRectActionButton(actionIcon: Painter, actionName: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val dashColor = colorResource(id = AppResources.color.brand_red)
    // Remembered so the same interaction source survives recomposition and an in-progress press is
    // not lost.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .clickable(interactionSource = interactionSource, indication = ripple(bounded = true), onClick = onClick)
            .drawBehind {
                // Widths here are raw pixels, not dp: 6 px lines with dashes 16 px on and 8 px
                // off. The outline therefore does not scale with screen density.
                val stroke = Stroke(
                    width = 6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 8f))
                )
                drawRoundRect(color = dashColor, style = stroke)
            }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = actionIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(id = R.color.text_primary)
            )
            // maxLines 1 keeps the upper-cased label on a single line.
            Text(
                text = actionName.uppercase(),
                color = colorResource(id = R.color.text_primary),
                maxLines = 1,
                style = TextStyles.Heading.small
            )
        }
    }
}

/**
 * Placeholder like TopicLoadingItem, but clipped to 8 dp rounded corners and using the default
 * shimmer target of 1000.
 */
@Composable
fun DomainLoadingItem(width: Dp) {
    Box(modifier = Modifier
        .padding(4.dp)
        .height(32.dp)
        .width(width)
        .clip(RoundedCornerShape(8.dp))
        .background(shimmerBrush()))
}

/**
 * Display a grid of filter items.
 *
 * @param header The header text displayed above the filter items.
 * @param feedFilters The list of FilterSource items to display.
 * @param areFiltersSelectable Indicates whether the items can be interacted with
 * @param showAll Indicates whether all filters are shown or only the first [shownFilterCount].
 * @param shownFilterCount The number of filters shown when showAll is false.
 * @param onShowMoreClick The callback for when the "Show more/less" button is clicked.
 * @param onFilterClick The callback for when a filter button is clicked.
 * @param onAddFilterClick The callback for when the "Add filter" button is clicked.
 */
fun LazyListScope.filterFlowGrid(
    header: String?,
    feedFilters: List<FilterSource>,
    areFiltersSelectable: Boolean,
    showAll: Boolean,
    shownFilterCount: Int = 10,
    onShowMoreClick: (() -> Unit)?,
    onFilterClick: (FilterSource, Boolean) -> Unit,
    onAddFilterClick: (() -> Unit)? = null,
) {
    // The header row is added even when header is null; it then has no children. The surface
    // background keeps list content from showing through while the header is stuck at the top.
    stickyHeader {
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (header != null) {
                Text(
                    header,
                    modifier = Modifier.weight(1f).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                    color = colorResource(id = R.color.text_primary),
                    style = TextStyles.Heading.section
                )
                // The expand button needs both a header and a callback; without a header it is not
                // shown even if onShowMoreClick is set.
                if (onShowMoreClick != null) {
                    ShowMoreExpandableButton(showAll, onShowMoreClick)
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
    }
    // With 25 filters and the default 10, the collapsed grid shows the first 10 and the expanded
    // grid shows all 25. Unlike sourceFlowGrid, there is no cap when showAll is true.
    val shownFilters = if (!showAll) feedFilters.take(shownFilterCount) else feedFilters
    // An empty list gets a fresh random key
    item(key = if (shownFilters.isEmpty()) "filterSources-" + Random.nextInt() else shownFilters.hashCode()) {
        FlowRow(modifier = Modifier.padding(16.dp)) {
            shownFilters.forEach { filter ->
                filter.Item(Modifier, areFiltersSelectable, onFilterClick)
            }
            // The add button is the last child of the same FlowRow, so it wraps along with the
            // filters and still shows when the list is empty.
            if (onAddFilterClick != null) {
                IconButton(onClick = onAddFilterClick) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    }
}

/**
 * A shimmering brush for loading states
 *
 * @param visible Whether the shimmer is shown; otherwise a transparent brush is returned.
 * @param targetValue The end value of the animated gradient offset.
 */
@Composable
fun shimmerBrush(visible: Boolean = true, targetValue: Float = 1000f): Brush {
    // Visible branch: an infinite transition animates a value from 0 to targetValue over 1000 ms,
    // then back (RepeatMode.Reverse), forever.
    return if (visible) {
        val colors = listOf(
            Color.White.copy(alpha = 0.6f),
            Color.White.copy(alpha = .2f),
            Color.White.copy(alpha = 0.6f),
        )
        val transition = rememberInfiniteTransition(label = "rememberLoadingTransition")
        val translateAnim = transition.animateFloat(
            initialValue = 0f,
            targetValue = targetValue,
            animationSpec = infiniteRepeatable(
                animation = tween(1000), repeatMode = RepeatMode.Reverse
            ), label = "loadingAnimation",
        )

        // The gradient runs from the origin to (v, v), so the bright–dim–bright band moves
        // diagonally. For example, at v = 500 the dim midpoint sits at (250, 250). Reading
        // translateAnim.value here recomposes the caller on every animation frame.
        Brush.linearGradient(
            colors = colors,
            start = Offset.Zero,
            end = Offset(translateAnim.value, translateAnim.value)
        )
    } else {
        // No transition is created in this branch, so a hidden shimmer costs no animation; the
        // brush is fully transparent.
        Brush.linearGradient(colors = listOf(Color.Transparent, Color.Transparent), start = Offset.Zero, end = Offset.Zero)
    }
}

/**
 * Display a grid of source items.
 *
 * @param headerText The header text displayed above the source items.
 * @param feedSources The list of FeedSource items to display.
 * @param areSourcesSelectable Indicates whether the sources are selectable.
 * @param showAll Indicates whether all sources should be shown or limited to a subset.
 * @param shownSourceCount The number of sources to show when showAll is false.
 * @param expandedShownSourceCount The number of sources to show when showAll is true.
 * @param onShowMoreClick The callback for when the show more button is clicked.
 * @param emptyStateDisplayMessage The message to display when there are no feedSources to show.
 * @param onSourceClick The callback invoked when a source is clicked.
 */
fun LazyListScope.sourceFlowGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    areSourcesSelectable: Boolean,
    showAll: Boolean,
    shownSourceCount: Int = 15,
    expandedShownSourceCount: Int = 30,
    onShowMoreClick: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    // When onShowMoreClick is set, the whole header row is clickable, so tapping the title also
    // toggles expansion, as does the chevron.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onShowMoreClick != null) { onShowMoreClick?.invoke() }
                .background(colorResource(id = R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.weight(1f).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                text = headerText,
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            if (onShowMoreClick != null) {
                ShowMoreExpandableButton(expanded = showAll, onExpandClicked = onShowMoreClick)
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                // 32 dp equals the 24 dp chevron plus its 8 dp spacer, so the title gets the same
                // width with or without the button.
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    }

    // Both counts cap the list. With 40 sources, 15 show collapsed and 30 expanded, never all 40;
    // with 10 sources, both states show all 10.
    val shownSources = feedSources.take(if (showAll) expandedShownSourceCount else shownSourceCount)
    // Same keying scheme as filterFlowGrid: the list's hashCode when non-empty, a fresh random key
    // when empty.
    item(key = if (shownSources.isEmpty()) "sources-" + Random.nextInt() else shownSources.hashCode()) {
        if (shownSources.isNotEmpty()) {
            FlowRow(modifier = Modifier.padding(16.dp)) {
                shownSources.forEach { feedSource ->
                    feedSource.Item(Modifier, areSourcesSelectable, onSourceClick)
                }
            }
        } else if (!emptyStateDisplayMessage.isNullOrEmpty()) {
            // Shown only when there are no sources and the message is non-empty. With neither, the
            // item composes nothing but still holds its key.
            Text(
                modifier = Modifier.height(64.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                text = emptyStateDisplayMessage,
                color = colorResource(id = R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Heading.small
            )
        }
    }
}

/**
 * Display a grid of source items in two columns.
 *
 * @param headerText The header text displayed above the source items.
 * @param feedSources The list of FeedSource items to display.
 * @param areSourcesSelectable Indicates whether the sources are selectable.
 * @param showAll Indicates whether all sources should be shown or limited to a subset.
 * @param shownSourceCount The number of sources to show when showAll is false.
 * @param expandedShownSourceCount The number of sources to show when showAll is true.
 * @param onShowMoreClick The callback for when the show more button is clicked.
 * @param emptyStateDisplayMessage The message to display when there are no feedSources to show.
 * @param onSourceClick The callback invoked when a source is clicked.
 */
fun LazyListScope.sourceFlowTwoColumnGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    areSourcesSelectable: Boolean,
    showAll: Boolean,
    shownSourceCount: Int = 15,
    expandedShownSourceCount: Int = 30,
    onShowMoreClick: (() -> Unit)?,
    emptyStateDisplayMessage: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    // The header matches sourceFlowGrid's: the row is clickable when a callback is given, and
    // there is a 32 dp spacer when none is.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onShowMoreClick != null) { onShowMoreClick?.invoke() }
                .background(colorResource(id = R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.weight(1f).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                text = headerText,
                color = colorResource(id = R.color.text_primary),
                style = TextStyles.Heading.section
            )
            if (onShowMoreClick != null) {
                ShowMoreExpandableButton(expanded = showAll, onExpandClicked = onShowMoreClick)
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    }

    val shownSources = feedSources.take(if (showAll) expandedShownSourceCount else shownSourceCount)
    item(key = if (shownSources.isEmpty()) "sources-" + Random.nextInt() else shownSources.hashCode()) {
        if (shownSources.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // chunked(2) pairs the sources in order, for example 5 sources become [a, b], [c,
                // d], [e]. chunked never yields an empty chunk, so rowItems[0] always exists.
                shownSources.chunked(2).forEach { rowItems ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        rowItems[0].Item(
                            Modifier
                                .weight(1f)
                                .padding(4.dp),
                            areSourcesSelectable,
                            onSourceClick
                        )
                        if (rowItems.size == 2) {
                            rowItems[1].Item(
                                Modifier
                                    .weight(1f)
                                    .padding(4.dp),
                                areSourcesSelectable,
                                onSourceClick
                            )
                        } else {
                            // A weighted spacer fills the missing second cell, so a lone last item
                            // keeps half the row width instead of stretching across it.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        } else if (!emptyStateDisplayMessage.isNullOrEmpty()) {
            Text(
                modifier = Modifier.height(64.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                text = emptyStateDisplayMessage,
                color = colorResource(id = R.color.text_primary),
                textAlign = TextAlign.Center,
                style = TextStyles.Heading.small
            )
        }
    }
}
