package io.github.minovel.chatcontextmenu.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * What [ChatContextMenuOverlay] shows, as [ChatContextMenuWrapper] hands it on. The rects are in
 * window coordinates: [widgetRect] is the widget, [pointerRect] the 1×1 rect of the last press on
 * it (null without one), and [holeRect] with [holeShape] the hole that
 * [excludeAnchorFromBarrier] leaves in the barrier.
 */
internal class ChatContextMenuOverlayConfig(
    val widgetRect: Rect,
    val pointerRect: Rect?,
    val holeRect: Rect,
    val holeShape: Shape?,
    val menuModifier: Modifier,
    val menuShape: Shape?,
    val barrierColor: Color,
    val arrowHeight: Dp,
    val arrowWidth: Dp,
    val spacing: Dp,
    val horizontalMargin: Dp,
    val topPadding: Dp,
    val layoutMaxHeight: Dp?,
    val axis: MenuAxis,
    val excludeAnchorFromBarrier: Boolean,
    val barrierDismissible: Boolean,
    val transitionDurationMillis: Int,
)
