package io.github.minovel.chatcontextmenu.model

/**
 * The edge of a vertically placed menu card that its arrow pokes out of: [Up] is the top edge
 * (menu below its anchor), [Down] the bottom edge (menu above its anchor).
 */
public enum class ArrowVerticalDirection {
    Up,
    Down,
}

/**
 * The edge of a horizontally placed menu card that its arrow pokes out of: [Left] is the left
 * edge (menu right of its anchor), [Right] the right edge (menu left of its anchor).
 */
public enum class ArrowHorizontalDirection {
    Left,
    Right,
}
