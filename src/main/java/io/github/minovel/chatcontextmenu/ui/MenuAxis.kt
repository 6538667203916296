package io.github.minovel.chatcontextmenu.ui

/**
 * Where the menu opens: [Vertical] above or below its widget, [Horizontal] beside it.
 */
public enum class MenuAxis {
    Vertical,
    Horizontal,
}
