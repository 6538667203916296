/*
 * Runs a desktop window with a four-message chat inside a ChatContextMenuHost, which has to
 * enclose every ChatContextMenuWrapper because a wrapper throws without one. Each Message wraps
 * its bubble in a ChatContextMenuWrapper. A click on the bubble calls onShowMenu. A tap on a menu
 * row prints the choice with the message text and calls onHideMenu, which also fires onClose and
 * prints "menu closed".
 */
package io.github.minovel.chatcontextmenu.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.github.minovel.chatcontextmenu.ui.ChatContextMenuHost
import io.github.minovel.chatcontextmenu.ui.ChatContextMenuWrapper
import io.github.minovel.chatcontextmenu.ui.MenuAxis

/**
 * A short chat whose message bubbles open a context menu on a click. Each choice is printed with
 * its message.
 */
public fun main(): Unit = application {
    Window(onCloseRequest = ::exitApplication, title = "Chat context menu") {
        // The host sits at the window's root because its overlay lays out in window coordinates.
        ChatContextMenuHost {
            Column(
                Modifier.fillMaxSize().background(Color(0xFFECE5DD)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Message("Hi! Are we still on for lunch?", incoming = true)
                Message("Yes, 12:30 at the usual place.", incoming = false)
                // Opens this bubble's menu beside it instead of above or below it.
                Message("This menu opens beside me.", incoming = true, axis = MenuAxis.Horizontal)
                // With spotlight on, a half-black barrier dims everything but this bubble, and
                // taps on the bubble still reach it through the hole.
                Message("And mine dims the rest of the chat.", incoming = false, spotlight = true)
            }
        }
    }
}

/**
 * By default the menu is vertical and the barrier transparent. Incoming bubbles are white and sit
 * at the column's start; outgoing ones are tinted and sit at its end. The second widgetContent
 * callback is not used here.
 */
@Composable
private fun ColumnScope.Message(
    text: String,
    incoming: Boolean,
    axis: MenuAxis = MenuAxis.Vertical,
    spotlight: Boolean = false,
) {
    // The bubble's background and the barrier's clip share this shape, and the hole's shape is
    // read from that clip, so the spotlight hole matches the bubble's rounded corners.
    val shape = RoundedCornerShape(12.dp)
    ChatContextMenuWrapper(
        widgetContent = { onShowMenu, _ ->
            BasicText(
                text,
                Modifier
                    .background(if (incoming) Color.White else Color(0xFFDCF8C6), shape)
                    .clickable(onClick = onShowMenu)
                    .padding(12.dp),
            )
        },
        menuContent = { onHideMenu ->
            Column(Modifier.width(IntrinsicSize.Max)) {
                // The column is as wide as its widest row and each row fills it, so every row is
                // clickable across the whole card.
                listOf("Copy", "Forward", "Delete").forEach { choice ->
                    BasicText(
                        choice,
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                println("$choice: $text")
                                onHideMenu()
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
        },
        modifier = Modifier.align(if (incoming) Alignment.Start else Alignment.End),
        menuModifier = Modifier.background(Color.White),
        barrierColor = if (spotlight) Color.Black.copy(alpha = 0.5f) else Color.Transparent,
        onClose = { println("menu closed") },
        axis = axis,
        excludeAnchorFromBarrier = spotlight,
        barrierAnchorModifier = if (spotlight) Modifier.clip(shape) else Modifier,
    )
}
