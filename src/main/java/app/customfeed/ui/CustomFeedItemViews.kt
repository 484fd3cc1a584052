/*
 * Draws selectable chip-style cards for feed sources: topics, domains, magazines, profiles and RSS
 * feeds. The Item extension picks the renderer for each source from its type. Every card keeps its
 * own checked flag in remembered state, seeded once from enabled && checked. A tap flips that flag
 * only when enabled, and the resulting value is always passed to the caller's onClick. Selection
 * shows as a brand-red background with white text, except magazines, which keep their image and
 * fade in a check icon. Cards that use Card's own onClick turn off minimum touch target
 * enforcement so they size to their content.
 */
package app.customfeed.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import flipboard.core.R
import images.FeedIconWithBadge
import images.UserAvatarWithBadge
import modifiers.feedItemSize
import strings.annotatedText
import typography.TextStyles as AppTextStyles

/** Renders a topic source item. */
@Composable
fun TopicItem(
    topicName: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    checked: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // The state is seeded only on first composition, because remember has no keys, so later
    // changes to enabled or checked do not reset it. A topic passed with checked = true but
    // enabled = false starts unchecked.
    var checkedState by remember { mutableStateOf(enabled && checked) }

    // The click comes from Modifier.clickable with a bounded ripple rather than from Card's
    // onClick, so this card needs no minimum-size override like the others.
    Card(
        modifier = modifier
            .feedItemSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = {
                    // Selection only toggles when enabled; the current state is always reported.
                    if (enabled) {
                        // For example, an enabled, unchecked topic tapped once becomes true and
                        // fires onClick(true). A disabled one reports its unchanged value on every
                        // tap.
                        checkedState = !checkedState
                    }
                    onClick(checkedState)
                }
            ),
        backgroundColor = colorResource(
            if (checkedState) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
        ),
        elevation = 4.dp
    ) {
        // The same color goes to annotatedText and to Text's color parameter, so both follow the
        // checked state.
        val textColor = if (checkedState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary)
        Text(
            annotatedText(topicName, textColor),
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = textColor,
            maxLines = 1,
            style = AppTextStyles.Label.chip
        )
    }
}

/** Renders a domain source item. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainItem(
    domain: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    checked: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // This is seeded once from enabled && checked, like TopicItem, and keeps its value across
    // recompositions even if the parameters change.
    var checkedState by remember { mutableStateOf(enabled && checked) }

    // Material's clickable Card enlarges itself to the minimum interactive size. Turning
    // enforcement off keeps the chip at the size of its padded row.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Card(
            onClick = {
                if (enabled) {
                    checkedState = !checkedState
                }
                onClick(checkedState)
            },
            modifier = modifier.feedItemSize(),
            shape = RoundedCornerShape(8.dp),
            backgroundColor = colorResource(
                if (checkedState) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The domain icon's tint stays text_primary whether checked or not; only the label
                // switches to white.
                Icon(
                    painter = painterResource(R.drawable.ic_filter_source_domain),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
                )
                // The domain is shown uppercased on a single line.
                Text(
                    domain.uppercase(),
                    modifier = Modifier.padding(start = 4.dp),
                    color = if (checkedState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    maxLines = 1,
                    style = AppTextStyles.Label.chip
                )
            }
        }
    }
}

/** Dispatches source rendering by source type. */
@Composable
fun <T : FeedSource> T.Item(
    modifier: Modifier,
    enabled: Boolean,
    onSourceClick: (T, Boolean) -> Unit
) {
    // This binds the receiver, so callers get both the source and the new checked state, for
    // example onSourceClick(source, true).
    val onClick: (Boolean) -> Unit = {
        onSourceClick(this, it)
    }
    // Each branch passes the source's checked flag, which the item uses only as its initial state.
    // Types outside these five compose nothing.
    when (type) {
        FeedSourceType.Topic -> {
            TopicItem(name, modifier, enabled, checked, onClick)
        }
        FeedSourceType.Magazine -> {
            MagazineItem(name, title, subtitle, imageUrl, modifier, enabled, checked, onClick)
        }
        FeedSourceType.RssFeed -> {
            RssFeedItem(name, imageUrl, subtitle, modifier, enabled, checked, onClick)
        }
        FeedSourceType.Profile -> {
            ProfileItem(name, imageUrl, modifier, subtitle, enabled, checked, onClick)
        }
        FeedSourceType.Domain -> {
            DomainItem(name, modifier, enabled, checked, onClick)
        }
        else -> {

        }
    }

}

/**
 * This shows a magazine as a 96dp image tile with text laid over it. The card background never
 * changes, so the check icon is the only cue for selection.
 */
@Composable
fun MagazineItem(
    magazineTitle: String,
    subtitle: String?,
    extra: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    checked: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // This is seeded once from enabled && checked and then owned by this card. It drives both the
    // click result and the check icon's visibility.
    var checkedMagazineState by remember { mutableStateOf(enabled && checked) }
    // The fixed height is applied before feedItemSize in the modifier chain.
    Card(
        modifier = modifier
            .height(96.dp)
            .feedItemSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = {
                    if (enabled) {
                        checkedMagazineState = !checkedMagazineState
                    }
                    onClick(checkedMagazineState)
                }
            ),
        elevation = 4.dp
    ) {
        Box(modifier = Modifier
            .fillMaxSize()) {
            // A null, empty or whitespace-only URL skips loading and shows a flat gray fill.
            // Loading and failed loads both paint surface_secondary, so a broken image looks the
            // same as one still loading.
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.gray_light)))
            }
            // This Column fills the tile and paints a color layer over the image, behind the white
            // title and light-gray lines.
            Column(modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.image_foreground_darkening_gray_40))
                .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // The title is uppercased and allowed two lines before it ends in an ellipsis.
                Text(
                    magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTextStyles.Label.title
                )
                // A null subtitle or extra drops its line, but an empty string still composes an
                // empty Text.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = AppTextStyles.Body.secondary
                    )
                }
                if (extra != null) {
                    Text(
                        extra,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Body.secondary
                    )
                }
            }
            // This fades the check icon in or out over 250 ms whenever the state flips. The icon
            // is pinned to the top-end corner with an 8dp inset.
            AnimatedVisibility(
                visible = checkedMagazineState,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(250))
            ) {
                Icon(painterResource(R.drawable.ic_check), contentDescription = null, tint = Color.White)
            }
        }
    }
}

/** Renders a profile source item with its avatar and checked status. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileItem(
    profileName: String,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = false,
    checked: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // This is seeded once from enabled && checked and controls both the background and the text
    // colors below.
    var checkedProfileState by remember { mutableStateOf(enabled && checked) }
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // A 36dp corner radius rounds the card into a pill around the 38dp avatar row.
        Card(
            onClick = {
                if (enabled) {
                    checkedProfileState = !checkedProfileState
                }
                onClick(checkedProfileState)
            },
            modifier = modifier.feedItemSize(),
            shape = RoundedCornerShape(36.dp),
            backgroundColor = colorResource(
                if (checkedProfileState) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar is always drawn with selected = true, regardless of
                // checkedProfileState.
                UserAvatarWithBadge(38.dp, profileName, avatarUrl, selected = true)
                // The 16dp end padding keeps the text away from the rounded right edge.
                Column(modifier = Modifier.padding(start = 4.dp, end = 16.dp)) {
                    Text(
                        profileName,
                        color = if (checkedProfileState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Label.title
                    )
                    // The subtitle line exists only when subtitle is non-null. When checked, it
                    // turns white along with the name.
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            color = if (checkedProfileState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTextStyles.Body.secondary
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RssFeedItem(
    feedTitle: String,
    iconUrl: String?,
    subtitle: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    checked: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // This is seeded once from enabled && checked. The card and the badge icon below both read it.
    var checkedRssFeedState by remember { mutableStateOf(enabled && checked) }
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The card is asked to fill the available width before feedItemSize is applied.
        Card(
            onClick = {
                if (enabled) {
                    checkedRssFeedState = !checkedRssFeedState
                }
                onClick(checkedRssFeedState)
            },
            modifier = modifier.fillMaxWidth().feedItemSize(),
            shape = RoundedCornerShape(8.dp),
            backgroundColor = colorResource(
                if (checkedRssFeedState) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge's own onClick reports the current checkedRssFeedState without toggling
                // it. Tapping the icon through that handler never changes the selection.
                FeedIconWithBadge(
                    size = 24.dp,
                    imageUrl = iconUrl,
                    placeholderRes = R.drawable.ic_rss_feed,
                    tint = Color.White,
                    backgroundColor = colorResource(R.color.rss_orange),
                    borderColor = Color.White,
                    onClick = { onClick(checkedRssFeedState) }
                )
                // The 8dp start padding separates the text from the 24dp badge icon.
                Column(modifier = Modifier.padding(start = 8.dp, end = 16.dp)) {
                    Text(
                        feedTitle,
                        color = if (checkedRssFeedState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Label.title
                    )
                    // Inside let, subtitle is already known to be non-null, so it is passed
                    // directly rather than through it.
                    subtitle?.let {
                        Text(
                            subtitle,
                            color = if (checkedRssFeedState) Color.White else colorResource(com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTextStyles.Body.secondary
                        )
                    }
                }
            }
        }
    }
}
