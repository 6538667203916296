package io.github.minovel.chatcontextmenu.ui.shape

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import io.github.minovel.chatcontextmenu.geometry.toBodyRoundRect
import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection

/**
 * Builds the combined outer [Path] for the vertical (top/bottom) popup layout.
 *
 * The path unions the rounded-rect body with a triangular arrow. The arrow tip sits at the
 * canvas edge (y=0 or y=size.height), outside the body, so the arrow pokes out of the
 * popup border.
 */
fun verticalMenuOuterPath(
    size: Size,
    arrowWidth: Float,
    arrowHeight: Float,
    arrowOffset: Float,
    arrowDirection: ArrowVerticalDirection,
    menuShape: Shape,
    density: Density,
    layoutDirection: LayoutDirection,
): Path {
    val width   = size.width
    // The body is inset by arrowHeight on the arrow side, leaving that strip for the arrow; e.g.
    // height 100, arrowHeight 10 gives body y 10..100 for Up and 0..90 for Down.
    val top     = if (arrowDirection == ArrowVerticalDirection.Up) arrowHeight else 0f
    val bottom  =
        if (arrowDirection == ArrowVerticalDirection.Up) size.height
        else size.height - arrowHeight
    val rect    = Rect(0f, top, width, bottom)

    // Corners are resolved against the body rect, so the arrow strip is not part of the rounded
    // shape.
    val roundRect = menuShape.toBodyRoundRect(rect, density, layoutDirection)
    val path = Path().apply { addRoundRect(roundRect) }

    // arrowOffset is the tip's x from the canvas's left edge; the base spans arrowOffset ±
    // arrowWidth/2, e.g. offset 40, width 16 gives 32..48.
    val arrowPath = Path().apply {
        when (arrowDirection) {
            // Tip at y=0 pokes through the top border
            ArrowVerticalDirection.Up -> {
                moveTo(arrowOffset - arrowWidth / 2, top)
                lineTo(arrowOffset, 0f)
                lineTo(arrowOffset + arrowWidth / 2, top)
            }
            // Tip at y=height pokes through the bottom border
            ArrowVerticalDirection.Down -> {
                moveTo(arrowOffset - arrowWidth / 2, bottom)
                lineTo(arrowOffset, size.height)
                lineTo(arrowOffset + arrowWidth / 2, bottom)
            }
        }
        close()
    }

    // The union yields one outline, so the arrow base lying on the body edge leaves no seam when
    // the path is filled or stroked.
    return Path.combine(PathOperation.Union, path, arrowPath)
}

/**
 * Builds the combined outer [Path] for the horizontal (left/right) popup layout.
 *
 * Mirrors [verticalMenuOuterPath] but on the X axis. The arrow tip sits at
 * x=0 or x=size.width so it pokes out of the popup's left/right border.
 */
fun horizontalMenuOuterPath(
    size: Size,
    arrowWidth: Float,
    arrowHeight: Float,
    arrowOffset: Float,
    arrowDirection: ArrowHorizontalDirection,
    menuShape: Shape,
    density: Density,
    layoutDirection: LayoutDirection,
): Path {
    val width  = size.width
    val height = size.height
    // Same inset on the x axis, with arrowHeight as the arrow's depth; e.g. width 120, arrowHeight
    // 10, Right gives body x 0..110.
    val left   = if (arrowDirection == ArrowHorizontalDirection.Left) arrowHeight else 0f
    val right  =
        if (arrowDirection == ArrowHorizontalDirection.Right) width - arrowHeight
        else width
    val rect   = Rect(left, 0f, right, height)

    val roundRect = menuShape.toBodyRoundRect(rect, density, layoutDirection)
    val path = Path().apply { addRoundRect(roundRect) }

    // arrowOffset is the tip's y from the canvas top; the base spans arrowOffset ± arrowWidth/2.
    val arrowPath = Path().apply {
        when (arrowDirection) {
            // Tip at x=0 pokes through the left border
            ArrowHorizontalDirection.Left -> {
                moveTo(left, arrowOffset - arrowWidth / 2)
                lineTo(0f, arrowOffset)
                lineTo(left, arrowOffset + arrowWidth / 2)
            }
            // Tip at x=width pokes through the right border
            ArrowHorizontalDirection.Right -> {
                moveTo(right, arrowOffset - arrowWidth / 2)
                lineTo(size.width, arrowOffset)
                lineTo(right, arrowOffset + arrowWidth / 2)
            }
        }
        close()
    }

    return Path.combine(PathOperation.Union, path, arrowPath)
}
