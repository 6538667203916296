/*
 * Checks both placement functions with fixed numbers; each expected value follows from tracing the
 * rules by hand.
 */
package io.github.minovel.chatcontextmenu.layout

import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A 400×800 screen with 20 px insets at the top and bottom, a 6 px gap, a 12 px arrow base, a
 * 10 px side margin and 8 px corners.
 */
class MenuLayoutTest {
    /**
     * Positional values: screen 400×800, card 100 wide, margin 0, insets 20 and 20, arrow depth 8,
     * gap 6, arrow base 12, side margin 10, radius 8, then the app-bar band and the height cap.
     */
    private fun vertical(
        widget: FloatRect,
        pointer: FloatRect? = null,
        childHeight: Float = 100f,
        appBar: Float = 0f,
        layoutMaxHeight: Float? = null,
    ) = calculateVerticalMenuLayout(
        VerticalMenuLayoutInput(
            widget, pointer, 400f, 800f, 100f, childHeight, 0f, 20f, 20f, 8f, 6f, 12f, 10f, 8f,
            appBar, layoutMaxHeight,
        ),
    )

    /**
     * The card is 100×60, with no side insets and top and bottom insets of 20.
     */
    private fun horizontal(widget: FloatRect) = calculateHorizontalMenuLayout(
        HorizontalMenuLayoutInput(
            widget, 400f, 800f, 100f, 60f, 0f, 0f, 0f, 20f, 20f, 8f, 6f, 12f, 10f, 8f, 0f,
        ),
    )

    @Test
    fun verticalLayoutRules() {
        val above = vertical(FloatRect(150f, 500f, 250f, 540f))
        // Above fits, since 500 − 6 − 100 = 394 ≥ 20. Then x = 200 − 50 = 150, and the tip at 50
        // lies inside 14..86.
        assertEquals(VerticalMenuLayout(150f, 394f, 50f, ArrowVerticalDirection.Down, null), above)

        val belowAppBar = vertical(FloatRect(150f, 150f, 250f, 190f), appBar = 56f)
        // The 56 px bar raises the top to 76, so above (44) fails and the card goes below, at 190
        // + 6.
        assertEquals(196f, belowAppBar.positionY)
        assertEquals(ArrowVerticalDirection.Up, belowAppBar.arrowDirection)

        val atPointer = vertical(FloatRect(150f, -200f, 250f, 1000f), FloatRect(180f, 600f, 181f, 601f))
        // The widget fits on neither side, so the 1 px pointer decides: 600 − 106 = 494, and its
        // centre at 180.5 gives x = 130.5.
        assertEquals(VerticalMenuLayout(130.5f, 494f, 50f, ArrowVerticalDirection.Down, null), atPointer)

        val cappedByRoom = vertical(FloatRect(150f, 150f, 250f, 700f), childHeight = 300f)
        // Neither side fits 300. Above has 150 − 6 − 20 = 124 against 74 below, so the card is
        // capped at 124 and starts at 20.
        assertEquals(VerticalMenuLayout(150f, 20f, 50f, ArrowVerticalDirection.Down, 124f), cappedByRoom)

        val capped = vertical(FloatRect(150f, 500f, 250f, 540f), childHeight = 300f, layoutMaxHeight = 200f)
        assertEquals(VerticalMenuLayout(150f, 294f, 50f, ArrowVerticalDirection.Down, 200f), capped)

        val atEdge = vertical(FloatRect(0f, 500f, 30f, 540f))
        assertEquals(10f, atEdge.positionX)
        // A centre of 15 puts x at −35, which is clamped to 10. The tip at 5 is pushed to the
        // radius plus half the base, 14.
        assertEquals(14f, atEdge.arrowOffset)
    }

    @Test
    fun horizontalLayoutRules() {
        assertEquals(
            HorizontalMenuLayout(126f, 290f, 30f, ArrowHorizontalDirection.Left),
            horizontal(FloatRect(20f, 300f, 120f, 340f)),
        )
        assertEquals(
            HorizontalMenuLayout(144f, 290f, 30f, ArrowHorizontalDirection.Right),
            horizontal(FloatRect(250f, 300f, 350f, 340f)),
        )
        // Neither side fits. The 44 px right of 346 beats the 34 px on the left, so the card goes
        // right and x is clamped to 290; y 0 is clamped to 20 and the tip to 14.
        assertEquals(
            HorizontalMenuLayout(290f, 20f, 14f, ArrowHorizontalDirection.Left),
            horizontal(FloatRect(50f, 10f, 340f, 50f)),
        )
    }
}
