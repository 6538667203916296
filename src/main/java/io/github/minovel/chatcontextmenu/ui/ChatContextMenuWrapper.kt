/*
 * Wraps anchor content so that it can open a context-menu overlay through the enclosing host.
 * Layout and pointer callbacks keep the anchor bounds, the hole bounds and the last press point in
 * window coordinates. showMenu copies these values into an overlay config and hands the overlay
 * content to the host. Closing takes two steps: a dismiss flag is raised and passed to the
 * overlay, and later onDismissComplete clears the local state, removes the overlay and calls
 * onClose.
 */
package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 快速菜单包装组件：
 * - [widgetContent]：锚点内容，自动捕获锚点与指针位置，暴露 onShowMenu/onHideMenu 回调；
 * - [menuContent]：在覆盖层中渲染的菜单正文；
 * - [menuModifier]：菜单卡片外层 Modifier，用于注入自定义背景或形状；
 * - [menuShape]：菜单卡片形状；
 * - [axis]：控制垂直/水平布局及箭头位置；
 * - [barrierDismissible]：背景蒙层默认可点击关闭，可按需更改为 false；
 * - [excludeAnchorFromBarrier]：为内容提供空缺/透明孔，使锚点不被遮罩覆盖。
 * - [barrierAnchorModifier]：用于圈定“内容实际绘制区域”的测量锚点（可传入 aspectRatio 等），
 *   孔区的位置与形状均取自它。
 *
 * 必须位于 [ChatContextMenuHost] 之内，否则抛出 [IllegalStateException]。
 *
 * **生命周期**：弹出覆盖层通过 [ChatContextMenuHost] 统一挂载/移除。若 Wrapper 在菜单显示期间被销毁，
 * [DisposableEffect] 的 onDispose 会自动隐藏覆盖层，避免覆盖层孤儿残留（此时不调用 [onClose]）。
 */
@Composable
public fun ChatContextMenuWrapper(
    widgetContent: @Composable (onShowMenu: () -> Unit, onHideMenu: () -> Unit) -> Unit,
    menuContent: @Composable (onHideMenu: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    menuModifier: Modifier = Modifier,
    menuShape: Shape? = RoundedCornerShape(8.dp),
    barrierColor: Color = Color.Transparent,
    arrowHeight: Dp = 8.dp,
    arrowWidth: Dp = 12.dp,
    spacing: Dp = 6.dp,
    transitionDurationMillis: Int = 150,
    onClose: (() -> Unit)? = null,
    horizontalMargin: Dp = 10.dp,
    layoutMaxHeight: Dp? = null,
    axis: MenuAxis? = MenuAxis.Vertical,
    topPadding: Dp = 56.dp,
    excludeAnchorFromBarrier: Boolean = false,
    barrierAnchorModifier: Modifier = Modifier,
    barrierDismissible: Boolean = true
) {
    // The lookup runs on every composition, so a wrapper placed outside any host fails as soon as
    // it is first composed, not when the menu is opened.
    val host = LocalChatContextMenuHost.current
        ?: throw IllegalStateException("ChatContextMenuWrapper requires ChatContextMenuHost ancestor")

    // True from the moment showMenu hands content to the host until onDismissComplete runs. It
    // stops a second show and gates both onHideMenu and the dispose cleanup.
    var isMenuVisible by remember { mutableStateOf(false) }
    var overlayDismissRequest by remember { mutableStateOf(false) }
    // These three rects stay null until the first layout pass or the first press, and showMenu
    // does nothing while either bounds value is still null.
    var widgetRect by remember { mutableStateOf<Rect?>(null) }
    var holeRect by remember { mutableStateOf<Rect?>(null) }
    var pointerInWindow by remember { mutableStateOf<Offset?>(null) }
    // Recomputed on every composition. The overlay receives the value from the composition whose
    // showMenu call opened it.
    val holeShape = findHoleShape(barrierAnchorModifier)

    // Only raises the dismiss flag. The overlay is removed in onDismissComplete, after its closing
    // animation.
    val onHideMenu = {
        if (isMenuVisible) {
            overlayDismissRequest = true
        }
    }

    // The bounds are copied when the menu opens, so the overlay does not follow the anchor if it
    // moves while the menu is shown.
    fun showMenu() {
        val widgetBounds = widgetRect ?: return
        val holeBounds = holeRect ?: return
        // Because of this check, a repeated call while the menu is open does not push a second
        // overlay.
        if (isMenuVisible) return
        isMenuVisible = true
        // Clears any dismiss flag left over from an earlier close, so a new overlay does not start
        // closing as soon as it appears.
        overlayDismissRequest = false
        host.show {
            // The press point becomes a 1×1 rect. For a stored press at (25, 108), this gives
            // Rect(25, 108, 26, 109). It is null if no press has been seen yet.
            val pointerRect = pointerInWindow?.let { offset ->
                Rect(offset.x, offset.y, offset.x + 1f, offset.y + 1f)
            }
            // overlayDismissRequest is read inside this content, so a later write from onHideMenu
            // reaches the overlay as dismissRequested. The overlay resets it through
            // onDismissRequestedConsumed.
            ChatContextMenuOverlay(
                config = ChatContextMenuOverlayConfig(
                    widgetRect = widgetBounds,
                    holeRect = holeBounds,
                    holeShape = holeShape,
                    pointerRect = pointerRect,
                    menuModifier = menuModifier,
                    menuShape = menuShape,
                    barrierColor = barrierColor,
                    arrowHeight = arrowHeight,
                    arrowWidth = arrowWidth,
                    spacing = spacing,
                    horizontalMargin = horizontalMargin,
                    topPadding = topPadding,
                    layoutMaxHeight = layoutMaxHeight,
                    axis = axis ?: MenuAxis.Vertical,
                    excludeAnchorFromBarrier = excludeAnchorFromBarrier,
                    barrierDismissible = barrierDismissible,
                    transitionDurationMillis = transitionDurationMillis
                ),
                dismissRequested = overlayDismissRequest,
                onDismissRequestedConsumed = {
                    overlayDismissRequest = false
                },
                onDismissComplete = {
                    isMenuVisible = false
                    overlayDismissRequest = false
                    host.hide()
                    onClose?.invoke()
                },
                menuContent = menuContent
            )
        }
    }

    // The Unit key means the effect is set up once. onDispose reads the isMenuVisible value
    // current at disposal, not the value from the first composition.
    DisposableEffect(Unit) {
        onDispose {
            if (isMenuVisible) {
                host.hide()
            }
        }
    }

    // The outer box measures the hole area and the inner box measures the widget, so the two rects
    // can differ when barrierAnchorModifier changes size or aspect ratio.
    Box(modifier = modifier) {
        // barrierAnchorModifier 圈定孔区，并记录其窗口坐标
        Box(modifier = Modifier.then(barrierAnchorModifier).onGloballyPositioned { coords ->
            holeRect = coords.boundsInWindow()
        }) {
            Box(
                modifier = Modifier.onGloballyPositioned { coords ->
                    widgetRect = coords.boundsInWindow()
                }.pointerInput(Unit) {
                    // Press offsets are local to the widget, so the widget's window origin is
                    // added to them. With the widget at left 20 and top 100, a press at (5, 8) is
                    // stored as (25, 108). Presses before the widget is first positioned are
                    // ignored. Presses are seen in the Initial pass, before the widget's own click
                    // handling consumes them.
                    awaitEachGesture {
                        // With the first argument false, a down that another handler has already
                        // consumed is still recorded.
                        val offset = awaitFirstDown(false, PointerEventPass.Initial).position
                        val rect = widgetRect ?: return@awaitEachGesture
                        pointerInWindow = Offset(rect.left + offset.x, rect.top + offset.y)
                    }
                }
            ) {
                // widgetContent decides when to open or close the menu. Nothing in the wrapper
                // opens it by itself.
                widgetContent(::showMenu, onHideMenu)
            }
        }
    }
}
