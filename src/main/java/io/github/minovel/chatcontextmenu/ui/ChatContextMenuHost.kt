package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Mounts the overlay of the menu that is open, for the [ChatContextMenuWrapper]s below it.
 */
internal class ChatContextMenuHostState {
    private var overlay by mutableStateOf<(@Composable () -> Unit)?>(null)

    /**
     * Shows [content] over the host's content, in place of any overlay shown before.
     */
    fun show(content: @Composable () -> Unit) {
        overlay = content
    }

    /**
     * Removes the overlay.
     */
    fun hide() {
        overlay = null
    }

    @Composable
    internal fun Overlay() {
        overlay?.let { content -> key(content) { content() } }
    }
}

/**
 * The host of the wrappers below it; null outside a [ChatContextMenuHost].
 */
internal val LocalChatContextMenuHost = staticCompositionLocalOf<ChatContextMenuHostState?> { null }

/**
 * Put at the window's root: draws [content] and, over it and filling the same area, the menu
 * overlay of the [ChatContextMenuWrapper] that is open. The overlay lays out in window
 * coordinates, so the host must sit at the window's origin.
 */
@Composable
public fun ChatContextMenuHost(content: @Composable () -> Unit) {
    val host = remember { ChatContextMenuHostState() }
    CompositionLocalProvider(LocalChatContextMenuHost provides host) {
        Box {
            content()
            Box(Modifier.matchParentSize()) {
                host.Overlay()
            }
        }
    }
}
