/*
 * Drives the real host and wrappers in a Compose test window. Placement is checked by node bounds,
 * colours by captured pixels, and closing by counters that onClose and the bubble's click bump. At
 * density 1, every dp offset equals the px position the assertions read.
 */
package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/**
 * Through [ChatContextMenuHost] and [ChatContextMenuWrapper] as an app uses them, at density 1 on
 * a white window.
 */
class ChatContextMenuTest {
    @get:Rule
    val rule = createComposeRule()

    /** A blue 120×40 bubble tagged [tag] that opens its menu on a click. */
    private fun bubble(tag: String, onClick: () -> Unit = {}): @Composable (() -> Unit, () -> Unit) -> Unit =
        { onShowMenu, _ ->
            Box(
                Modifier.size(120.dp, 40.dp).background(Color.Blue).testTag(tag).clickable(null, null) {
                    // This runs before onShowMenu, so a click counts even while the menu is
                    // already open.
                    onClick()
                    onShowMenu()
                },
            )
        }

    /** One item, "Copy", that closes the menu. */
    private val menu: @Composable (() -> Unit) -> Unit = { onHideMenu ->
        BasicText("Copy", Modifier.padding(8.dp).clickable(onClick = onHideMenu))
    }

    /**
     * The host wraps a white full-size Box, in which offsets place each bubble at that many window
     * pixels.
     */
    private fun chat(content: @Composable BoxScope.() -> Unit) = rule.setContent {
        ChatContextMenuHost {
            Box(Modifier.fillMaxSize().background(Color.White), content = content)
        }
    }

    private fun bounds(tag: String) = rule.onNodeWithTag(tag).getUnclippedBoundsInRoot()

    /**
     * The Copy text lies inside the menu card, so its bounds show which side of the bubble the
     * menu opened on.
     */
    private fun menuBounds() = rule.onNodeWithText("Copy").getUnclippedBoundsInRoot()

    @Test
    fun verticalMenuOpensAboveOrBelowWithItsArrowOverTheTouch() {
        chat {
            ChatContextMenuWrapper(bubble("low"), menu, Modifier.offset(100.dp, 500.dp), Modifier.background(Color.Red))
            ChatContextMenuWrapper(bubble("top"), menu, Modifier.offset(100.dp, 60.dp))
        }
        // Off the widget's centre, so the arrow has to follow the touch.
        rule.onNodeWithTag("low").performTouchInput { click(Offset(30f, 20f)) }
        rule.waitForIdle()
        // The bubble at y 500 leaves room above it, and above is tried first.
        assertTrue(menuBounds().bottom < bounds("low").top)
        val image = rule.onRoot().captureToImage().toPixelMap()
        // Just above the bubble, in the arrow's band, the red card background shows under the
        // touch at x 130 but not 20 px to its right. So the arrow follows the press, not the
        // bubble's centre at 160.
        assertEquals(Color.Red, image[130, 500 - 6 - 3])
        assertNotEquals(Color.Red, image[150, 500 - 6 - 3])

        // Copy calls onHideMenu, so the first menu is gone before the top bubble opens its own.
        rule.onNodeWithText("Copy").performClick()
        rule.onNodeWithTag("top").performClick()
        rule.waitForIdle()
        // At y 60 the menu does not fit above, so it opens below.
        assertTrue(menuBounds().top > bounds("top").bottom)
    }

    @Test
    fun horizontalMenuOpensBesideTheWidget() {
        chat {
            ChatContextMenuWrapper(bubble("left"), menu, Modifier.offset(20.dp, 300.dp), axis = MenuAxis.Horizontal)
        }
        rule.onNodeWithTag("left").performClick()
        rule.waitForIdle()
        // A bubble at x 20 leaves room on its right, which is tried first.
        assertTrue(menuBounds().left > bounds("left").right)
    }

    @Test
    fun wrapperNeedsAHost() {
        // A wrapper composed outside any ChatContextMenuHost throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            rule.setContent { ChatContextMenuWrapper(bubble("alone"), menu) }
        }
    }

    @Test
    fun removedWrapperTakesItsOverlayWithoutOnClose() {
        var shown by mutableStateOf(true)
        var closed = 0
        chat {
            if (shown) ChatContextMenuWrapper(bubble("a"), menu, onClose = { closed++ })
        }
        rule.onNodeWithTag("a").performClick()
        rule.onNodeWithText("Copy").assertExists()
        // Leaving the composition takes the open overlay away with it, and onClose is not called.
        shown = false
        rule.onNodeWithText("Copy").assertDoesNotExist()
        assertEquals(0, closed)
    }

    @Test
    fun tallMenuIsCappedAndScrolls() {
        chat {
            ChatContextMenuWrapper(
                bubble("a"),
                { Column { repeat(5) { BasicText("Item $it", Modifier.height(40.dp)) } } },
                Modifier.offset(100.dp, 500.dp),
                layoutMaxHeight = 100.dp,
            )
        }
        // Five 40 dp rows need 200 dp against the 100 dp cap, so the last row starts hidden and
        // can only be reached by scrolling the card.
        rule.onNodeWithTag("a").performClick()
        rule.onNodeWithText("Item 4").assertIsNotDisplayed()
        rule.onNodeWithText("Item 4").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun barrierTapAndOnHideMenuClose() {
        // Wrapper a adds 1 and wrapper b adds 10, so the total shows which menus closed.
        var closed = 0
        chat {
            ChatContextMenuWrapper(bubble("a"), menu, Modifier.offset(100.dp, 500.dp), onClose = { closed++ })
            ChatContextMenuWrapper(
                bubble("b"),
                menu,
                Modifier.offset(400.dp, 500.dp),
                onClose = { closed += 10 },
                barrierDismissible = false,
            )
        }
        rule.onNodeWithTag("a").performClick()
        rule.onNodeWithText("Copy").assertExists()
        // A tap at (5, 5), away from both bubbles, lands on the barrier and closes the dismissible
        // menu.
        rule.onRoot().performTouchInput { click(Offset(5f, 5f)) }
        rule.onNodeWithText("Copy").assertDoesNotExist()
        assertEquals(1, closed)

        rule.onNodeWithTag("b").performClick()
        // With barrierDismissible false, the same tap leaves b's menu open; only onHideMenu closes
        // it, bringing the total to 11.
        rule.onRoot().performTouchInput { click(Offset(5f, 5f)) }
        rule.onNodeWithText("Copy").assertExists()
        rule.onNodeWithText("Copy").performClick()
        rule.onNodeWithText("Copy").assertDoesNotExist()
        assertEquals(11, closed)
    }

    @Test
    fun barrierDimsAroundAShapedHoleThatPassesTaps() {
        var clicks = 0
        chat {
            ChatContextMenuWrapper(
                bubble("a") { clicks++ },
                menu,
                Modifier.offset(100.dp, 500.dp),
                barrierColor = Color.Black.copy(alpha = 0.5f),
                excludeAnchorFromBarrier = true,
                barrierAnchorModifier = Modifier.clip(RoundedCornerShape(12.dp)),
            )
        }
        rule.onNodeWithTag("a").performClick()
        rule.waitForIdle()
        val image = rule.onRoot().captureToImage().toPixelMap()
        // Inside the hole the bubble keeps its blue, with no barrier over it.
        assertEquals(Color.Blue, image[160, 520])
        // Left of the bubble, white under 50% black has a red value near 0.5.
        assertTrue(image[90, 520].red < 0.6f)
        assertTrue(image[101, 501].red < 0.6f)

        // The tap passes through the hole to the bubble, so clicks reaches 2 while the menu stays
        // open.
        rule.onNodeWithTag("a").performClick()
        assertEquals(2, clicks)
        rule.onNodeWithText("Copy").assertExists()
    }
}
