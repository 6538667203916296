package io.github.minovel.chatcontextmenu.geometry

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.translate
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * The shape's outline made at [rect]'s size and placed at its top-left corner. A rounded outline
 * keeps its corners; a rectangle, or any other outline (taken by its bounds), has square corners.
 */
internal fun Shape.toBodyRoundRect(
    rect: Rect,
    density: Density,
    layoutDirection: LayoutDirection,
): RoundRect = when (val outline = createOutline(rect.size, layoutDirection, density)) {
    is Outline.Rounded -> outline.roundRect.translate(rect.topLeft)
    is Outline.Rectangle -> RoundRect(rect)
    is Outline.Generic -> RoundRect(outline.path.getBounds().translate(rect.topLeft))
}

/**
 * The largest fixed corner radius of [shape] in px, so the layout can keep the arrow off a
 * rounded corner. Corners are taken at a zero size, so only their fixed part counts; null, or a
 * shape that is not corner based, gives 0.
 */
internal fun maxCornerRadiusPx(
    shape: Shape?,
    density: Density,
    layoutDirection: LayoutDirection,
): Float {
    if (shape !is CornerBasedShape) return 0f
    return listOf(shape.topStart, shape.topEnd, shape.bottomEnd, shape.bottomStart)
        .maxOf { it.toPx(Size.Zero, density) }
}
