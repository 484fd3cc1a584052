/*
 * Jetpack Compose functions that draw a round user avatar, a round avatar with a small corner
 * badge, a rounded-square feed icon with a badge, and an image that loads through a Coil loader
 * with GIF decoders added. Each avatar or icon is a box that is clipped, sized and given a
 * background, with a smaller image inset inside it. A badge is a second box placed at the bottom
 * end of an outer Box, sized at 45 percent of the main size. When selected is true the background
 * is transparent, and a click handler is added only when onClick is not null. Remote images load
 * through Coil's AsyncImage, which shows a placeholder painter while loading and the error painter
 * when loading fails.
 */
package images

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.flipboard.ui.core.R
import gif.GifDecoding

/**
 * With size 40.dp and the default 1.5.dp borderWidth, the image is 40 - 2 × 1.5 = 37.dp across,
 * centred in the 40.dp circle.
 */
@Composable
fun UserAvatar(
    size: Dp,
    userDisplayName: String,
    userAvatarUrl: String?,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderWidth: Dp = 1.5.dp,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Clipping comes before background and clickable, so the fill and the click indication are
    // drawn inside the circle. When onClick is null the modifier chain is returned unchanged, so
    // the avatar is not clickable.
    val rootModifier = modifier
        .clip(CircleShape)
        .size(size)
        .background(color = if (selected) Color.Transparent else backgroundColor)
        .let { if (onClick != null) it.clickable { onClick?.invoke() } else it }

    Box(modifier = rootModifier, contentAlignment = Alignment.Center) {
        // The same painter serves as both placeholder and error, so the image shows while the URL
        // loads and also when loading fails.
        val placeholder = AvatarPlaceholder.painter(userDisplayName, size)
        // The image is inset by the border width so the background shows as a ring
        AsyncImage(
            model = userAvatarUrl,
            contentDescription = userDisplayName,
            modifier = Modifier
                .clip(CircleShape)
                .size(size - 2 * borderWidth),
            placeholder = placeholder,
            error = placeholder,
        )
    }
}

@Composable
fun UserAvatarWithBadge(
    size: Dp,
    userDisplayName: String,
    userAvatarUrl: String?,
    modifier: Modifier = Modifier,
    badgeText: String? = null,
    badgeDrawable: Painter? = null,
    badgeColor: Color = Color.Unspecified,
    badgeBrush: Color? = null,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderWidth: Dp = 1.5.dp,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // The outer Box has no modifier and takes the avatar's size. This lets the badge, aligned to
    // its bottom end, overlap the avatar's corner. The caller's modifier applies only to the inner
    // circle.
    Box {
        val rootModifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color = if (selected) Color.Transparent else backgroundColor)
            .let { if (onClick != null) it.clickable { onClick?.invoke() } else it }

        Box(modifier = rootModifier) {
            val placeholder = AvatarPlaceholder.painter(userDisplayName, size)
            AsyncImage(
                model = userAvatarUrl,
                contentDescription = userDisplayName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .size(size - borderWidth * 2),
                placeholder = placeholder,
                error = placeholder,
            )
        }

        // A badge is drawn when badgeText is set, or when both badgeDrawable and badgeBrush are
        // set. A drawable without a brush shows no badge.
        if (badgeText != null || (badgeDrawable != null && badgeBrush != null)) {
            // With size 40.dp the badge is 18.dp, and its icon is 18 - 2 × 1.5 = 15.dp.
            val badgeSize = size * 0.45f
            val badgeRootModifier = Modifier
                .align(Alignment.BottomEnd)
                .size(badgeSize)
                .clip(CircleShape)
                .background(color = backgroundColor)

            // The badge circle is filled with the avatar's backgroundColor, and that fill stays
            // even when selected is true.
            Box(modifier = badgeRootModifier) {
                if (badgeText != null) {
                    // The badge text is loaded as the badge image
                    AsyncImage(
                        model = badgeText,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(borderWidth)
                            .clip(CircleShape),
                    )
                } else if (badgeDrawable != null && badgeBrush != null) {
                    // The icon is tinted with badgeColor. With the default Color.Unspecified,
                    // Material3's Icon applies no tint.
                    Icon(
                        painter = badgeDrawable,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(badgeSize - borderWidth * 2)
                            .drawBehind {
                                // drawCircle with no radius or center fills a circle the size of
                                // the icon box's shorter side, centred. This puts a solid disc of
                                // badgeBrush behind the painter.
                                drawCircle(color = badgeBrush)
                            },
                        tint = badgeColor,
                    )
                }
            }
        }
    }
}

@Composable
fun FeedIconWithBadge(
    size: Dp,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    @DrawableRes placeholderRes: Int,
    tint: Color = colorResource(R.color.text_primary),
    borderBrush: Color? = null,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderColor: Color = colorResource(R.color.divider_primary),
    borderWidth: Dp = 1.5.dp,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // This 4.dp value is used only as the corner radius, both for the clip shape and for the
    // rounded rectangle drawn behind the badge icon.
    val padding = 4.dp
    val shape = RoundedCornerShape(padding)
    // The placeholderRes painter is loaded on every composition because it is used in both
    // branches. It is the main icon when there is no URL, and the badge icon when there is one.
    val icon = painterResource(placeholderRes)
    Box {
        val rootModifier = modifier
            .size(size)
            .clip(shape)
            .background(color = if (selected) Color.Transparent else backgroundColor)
            .let { if (onClick != null) it.clickable { onClick?.invoke() } else it }

        Box(modifier = rootModifier) {
            // With a URL, a plain surface_secondary colour stands in while the image loads or if
            // it fails. Without a URL, the resource icon is drawn tinted with the same inset size.
            if (imageUrl != null) {
                val placeholderPainter = ColorPainter(colorResource(R.color.surface_secondary))
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "feed Icon Image",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shape)
                        .size(size - 2 * borderWidth),
                    placeholder = placeholderPainter,
                    error = placeholderPainter,
                )
            } else {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shape)
                        .size(size - 2 * borderWidth),
                    tint = tint,
                )
            }
        }

        // The badge appears only alongside a loaded URL image. With no URL the resource icon
        // already fills the main box, so no badge is added.
        if (imageUrl != null) {
            val badgeSize = size * 0.45f
            // The badge box is filled with borderColor, not backgroundColor, and ignores selected.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(shape)
                    .background(color = borderColor)
            ) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(badgeSize - 2 * borderWidth)
                        .drawBehind {
                            // When borderBrush is null nothing is drawn behind the icon. Otherwise
                            // a rounded rectangle fills the icon area, with corners converted from
                            // 4.dp to pixels at the current density.
                            borderBrush?.let {
                                drawRoundRect(
                                    color = it,
                                    cornerRadius = CornerRadius(padding.toPx(), padding.toPx())
                                )
                            }
                        },
                    tint = tint,
                )
            }
        }
    }
}

/**
 * Takes the same parameters as Coil's AsyncImage, except the loader, which it builds itself.
 */
@Composable
fun AsyncImageGif(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    // A dedicated loader with the GIF decoders registered
    val imageLoader = ImageLoader.Builder(LocalContext.current)
        .components(ComponentRegistry.Builder().apply { GifDecoding.addDecoders(this) }.build())
        .build()
    // Every argument is passed to AsyncImage unchanged, so all behaviour except decoding matches a
    // plain AsyncImage call.
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        transform = transform,
        onState = onState,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = filterQuality,
    )
}
