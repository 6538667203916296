package io.github.minovel.chatcontextmenu.layout

import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection
import kotlin.math.max
import kotlin.math.min

/**
 * A rectangle in window pixels.
 */
internal data class FloatRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)

/**
 * What places a menu above or below its anchor, all in px. [childWidth] and [childHeight] are the
 * measured card with its arrow strip, [spacing] the gap between the anchor and the arrow tip,
 * [arrowTriangleWidth] the arrow's base, [arrowHeight] its depth, the paddings the safe insets,
 * [topPaddingVertical] a band under the top inset the menu never covers, [margin] extra room kept
 * at the top and bottom, and [layoutMaxHeight] a cap on the card.
 */
internal data class VerticalMenuLayoutInput(
    val widgetRect: FloatRect,
    val pointerRect: FloatRect?,
    val screenWidth: Float,
    val screenHeight: Float,
    val childWidth: Float,
    val childHeight: Float,
    val margin: Float,
    val topPadding: Float,
    val bottomPadding: Float,
    val arrowHeight: Float,
    val spacing: Float,
    val arrowTriangleWidth: Float,
    val horizontalMargin: Float,
    val maxBorderRadius: Float,
    val topPaddingVertical: Float,
    val layoutMaxHeight: Float?,
)

/**
 * What places a menu beside its anchor, all in px; the fields mean what they do in
 * [VerticalMenuLayoutInput], with all four safe insets.
 */
internal data class HorizontalMenuLayoutInput(
    val widgetRect: FloatRect,
    val screenWidth: Float,
    val screenHeight: Float,
    val childWidth: Float,
    val childHeight: Float,
    val margin: Float,
    val leftPadding: Float,
    val rightPadding: Float,
    val topPaddingSafe: Float,
    val bottomPaddingSafe: Float,
    val arrowHeight: Float,
    val spacing: Float,
    val arrowTriangleWidth: Float,
    val horizontalMargin: Float,
    val maxBorderRadius: Float,
    val topPaddingHorizontal: Float,
)

/**
 * The card's top-left corner, the arrow tip's distance from its left edge, the arrow's edge, and
 * the card's height cap (null: none).
 */
internal data class VerticalMenuLayout(
    val positionX: Float,
    val positionY: Float,
    val arrowOffset: Float,
    val arrowDirection: ArrowVerticalDirection,
    val maxHeight: Float?,
)

/**
 * The card's top-left corner, the arrow tip's distance from its top edge, and the arrow's edge.
 */
internal data class HorizontalMenuLayout(
    val positionX: Float,
    val positionY: Float,
    val arrowOffset: Float,
    val arrowDirection: ArrowHorizontalDirection,
)

/**
 * Places the menu above the widget when it fits, else below it, else the same against the pointer
 * rect; failing all, on the side with more room, capped to that room.
 */
internal fun calculateVerticalMenuLayout(input: VerticalMenuLayoutInput): VerticalMenuLayout =
    with(input) {
        val top = topPadding + topPaddingVertical + margin
        val bottom = screenHeight - bottomPadding - margin
        val height = min(childHeight, layoutMaxHeight ?: Float.POSITIVE_INFINITY)

        fun fit(anchor: FloatRect): Pair<Float, ArrowVerticalDirection>? = when {
            anchor.top - spacing - height >= top ->
                anchor.top - spacing - height to ArrowVerticalDirection.Down
            anchor.bottom + spacing + height <= bottom ->
                anchor.bottom + spacing to ArrowVerticalDirection.Up
            else -> null
        }

        val fitted = fit(widgetRect) ?: pointerRect?.let(::fit)
        val positionY: Float
        val direction: ArrowVerticalDirection
        val maxHeight: Float?
        if (fitted != null) {
            positionY = fitted.first
            direction = fitted.second
            maxHeight = layoutMaxHeight
        } else {
            val anchor = pointerRect ?: widgetRect
            val roomAbove = anchor.top - spacing - top
            val roomBelow = bottom - (anchor.bottom + spacing)
            if (roomAbove >= roomBelow) {
                maxHeight = max(roomAbove, 0f)
                positionY = (anchor.top - spacing - maxHeight).clampOr(top, bottom, top)
                direction = ArrowVerticalDirection.Down
            } else {
                maxHeight = max(roomBelow, 0f)
                positionY = (anchor.bottom + spacing).clampOr(top, bottom, top)
                direction = ArrowVerticalDirection.Up
            }
        }

        val anchorX = (pointerRect ?: widgetRect).let { (it.left + it.right) / 2 }
        val positionX = (anchorX - childWidth / 2).clampOr(
            horizontalMargin,
            screenWidth - horizontalMargin - childWidth,
            horizontalMargin,
        )
        VerticalMenuLayout(
            positionX = positionX,
            positionY = positionY,
            arrowOffset = arrowOffset(
                anchorX - positionX, childWidth, maxBorderRadius, arrowTriangleWidth,
            ),
            arrowDirection = direction,
            maxHeight = maxHeight,
        )
    }

/**
 * Places the menu right of the widget when it fits, else left of it, else on the side with more
 * room, clamped into the screen.
 */
internal fun calculateHorizontalMenuLayout(
    input: HorizontalMenuLayoutInput,
): HorizontalMenuLayout =
    with(input) {
        val left = leftPadding + horizontalMargin
        val right = screenWidth - rightPadding - horizontalMargin
        val rightX = widgetRect.right + spacing
        val leftX = widgetRect.left - spacing - childWidth

        val onRight = when {
            rightX + childWidth <= right -> true
            leftX >= left -> false
            else -> right - rightX >= widgetRect.left - spacing - left
        }
        val positionX = (if (onRight) rightX else leftX).clampOr(left, right - childWidth, left)

        val anchorY = (widgetRect.top + widgetRect.bottom) / 2
        val top = topPaddingSafe + topPaddingHorizontal + margin
        val positionY = (anchorY - childHeight / 2)
            .clampOr(top, screenHeight - bottomPaddingSafe - margin - childHeight, top)
        HorizontalMenuLayout(
            positionX = positionX,
            positionY = positionY,
            arrowOffset = arrowOffset(
                anchorY - positionY, childHeight, maxBorderRadius, arrowTriangleWidth,
            ),
            arrowDirection =
                if (onRight) ArrowHorizontalDirection.Left else ArrowHorizontalDirection.Right,
        )
    }

/**
 * Keeps the arrow tip, [offset] along an edge of [length], off the rounded corners; the middle of
 * the edge when it is too short for that.
 */
private fun arrowOffset(offset: Float, length: Float, radius: Float, triangleWidth: Float): Float =
    offset.clampOr(radius + triangleWidth / 2, length - radius - triangleWidth / 2, length / 2)

/**
 * This value clamped to [min]..[max], or [fallback] when that range is empty.
 */
private fun Float.clampOr(min: Float, max: Float, fallback: Float): Float =
    if (max < min) fallback else coerceIn(min, max)
