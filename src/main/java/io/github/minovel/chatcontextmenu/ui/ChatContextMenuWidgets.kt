package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection
import io.github.minovel.chatcontextmenu.ui.shape.horizontalMenuOuterPath
import io.github.minovel.chatcontextmenu.ui.shape.verticalMenuOuterPath

/**
 * The menu card of the vertical layout. A strip of [triangleHeight] on the arrow's side (top for
 * Up, bottom for Down) holds the arrow, so the card's size doesn't depend on [arrowOffset]. The
 * card is clipped to its body and arrow, or to [shape] alone while [arrowOffset] is null, so the
 * background that [modifier] brings fills both. Content taller than [maxHeight] scrolls.
 */
@Composable
internal fun ChatContextMenuVerticalWidget(
    arrowOffset: Float?,
    modifier: Modifier,
    shape: Shape?,
    triangleDirection: ArrowVerticalDirection,
    triangleHeight: Dp,
    triangleWidth: Dp,
    maxHeight: Dp?,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val up = triangleDirection == ArrowVerticalDirection.Up
    Box(
        Modifier
            .menuClip(shape, arrowOffset) { menuShape, offset, size, layoutDirection ->
                verticalMenuOuterPath(
                    size = size,
                    arrowWidth = with(density) { triangleWidth.toPx() },
                    arrowHeight = with(density) { triangleHeight.toPx() },
                    arrowOffset = offset,
                    arrowDirection = triangleDirection,
                    menuShape = menuShape,
                    density = density,
                    layoutDirection = layoutDirection,
                )
            }
            .then(if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier)
            .then(modifier)
            .padding(
                top = if (up) triangleHeight else 0.dp,
                bottom = if (up) 0.dp else triangleHeight,
            )
            .verticalScroll(rememberScrollState()),
    ) {
        content()
    }
}

/**
 * The menu card of the horizontal layout: as [ChatContextMenuVerticalWidget], with the arrow's
 * strip on the left or right edge and no height cap.
 */
@Composable
internal fun ChatContextMenuHorizontalWidget(
    arrowOffset: Float?,
    modifier: Modifier,
    shape: Shape?,
    triangleDirection: ArrowHorizontalDirection,
    triangleHeight: Dp,
    triangleWidth: Dp,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val left = triangleDirection == ArrowHorizontalDirection.Left
    Box(
        Modifier
            .menuClip(shape, arrowOffset) { menuShape, offset, size, layoutDirection ->
                horizontalMenuOuterPath(
                    size = size,
                    arrowWidth = with(density) { triangleWidth.toPx() },
                    arrowHeight = with(density) { triangleHeight.toPx() },
                    arrowOffset = offset,
                    arrowDirection = triangleDirection,
                    menuShape = menuShape,
                    density = density,
                    layoutDirection = layoutDirection,
                )
            }
            .then(modifier)
            .absolutePadding(
                left = if (left) triangleHeight else 0.dp,
                right = if (left) 0.dp else triangleHeight,
            ),
    ) {
        content()
    }
}

/**
 * Clips to the outline that [outerPath] builds from the shape and the arrow offset; to the shape
 * alone without an offset, and not at all without a shape.
 */
private fun Modifier.menuClip(
    shape: Shape?,
    arrowOffset: Float?,
    outerPath: (Shape, Float, Size, LayoutDirection) -> Path,
): Modifier = when {
    shape == null -> this
    arrowOffset == null -> clip(shape)
    else -> clip(
        GenericShape { size, layoutDirection ->
            addPath(outerPath(shape, arrowOffset, size, layoutDirection))
        },
    )
}
