/*
 * Shows a context menu over the whole screen and lays it out in two passes. The first composition
 * draws the menu invisibly to measure its size. Later compositions pass that size, the
 * safe-drawing insets and the config to the vertical or horizontal layout calculation, then place
 * the menu inside AnimatedMenuLayer. Two states connect the pieces: `visible` drives the
 * animation, and `progress` comes back from it to fade the barrier. `dismiss` is the single entry
 * point for closing, whether from a barrier tap, menu content or an external request.
 */
package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import io.github.minovel.chatcontextmenu.geometry.maxCornerRadiusPx
import io.github.minovel.chatcontextmenu.layout.FloatRect
import io.github.minovel.chatcontextmenu.layout.HorizontalMenuLayoutInput
import io.github.minovel.chatcontextmenu.layout.calculateHorizontalMenuLayout
import io.github.minovel.chatcontextmenu.layout.calculateVerticalMenuLayout
import io.github.minovel.chatcontextmenu.layout.VerticalMenuLayoutInput
import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection
import kotlin.math.roundToInt

/**
 * `dismissRequested` is a one-shot request from the caller, which is told through
 * `onDismissRequestedConsumed` once it has been acted on. `onDismissComplete` is handed to
 * AnimatedMenuLayer, and `menuContent` receives `dismiss` so its items can close the menu.
 */
@Composable
internal fun ChatContextMenuOverlay(
    config: ChatContextMenuOverlayConfig,
    dismissRequested: Boolean,
    onDismissRequestedConsumed: () -> Unit,
    onDismissComplete: () -> Unit,
    menuContent: @Composable (() -> Unit) -> Unit,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val safeInsets = WindowInsets.safeDrawing.asPaddingValues()

    val topPadding = safeInsets.calculateTopPadding()
    val bottomPadding = safeInsets.calculateBottomPadding()
    // Start and end are resolved with Ltr on purpose, so these are the physical left and right
    // insets whatever the current layout direction.
    val leftPadding = safeInsets.calculateStartPadding(LayoutDirection.Ltr)
    val rightPadding = safeInsets.calculateEndPadding(LayoutDirection.Ltr)

    // `visible` starts true and only `dismiss` changes it, always to false. `progress` starts at
    // 0, so the barrier is fully transparent until the animation reports a value.
    var visible by remember { mutableStateOf(true) }
    var progress by remember { mutableFloatStateOf(0f) }

    // The lambda is remembered once, so every caller holds the same instance. It reads the
    // state-backed `visible`, so after the first call any further call does nothing.
    val dismiss: () -> Unit = remember {
        {
            if (visible) {
                visible = false
            }
        }
    }

    // The effect restarts whenever `dismissRequested` changes. Only a true value dismisses and
    // then reports consumption, so the caller can reset the flag; the later change back to false
    // runs the effect but does nothing.
    LaunchedEffect(dismissRequested) {
        if (dismissRequested) {
            dismiss()
            onDismissRequestedConsumed()
        }
    }

    // Once dismissal starts, the barrier stops taking dismiss taps even if the config allows them.
    val barrierDismissible = config.barrierDismissible && visible
    // The configured alpha is scaled by animation progress. For example, alpha 0.4 at progress 0.5
    // gives 0.2, and progress 0 gives a transparent barrier.
    val barrierColor = config.barrierColor.copy(alpha = config.barrierColor.alpha * progress)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenWidth = with(density) { maxWidth.toPx() }
        val screenHeight = with(density) { maxHeight.toPx() }
        // Layout inputs use whole-pixel screen sizes, while the pivot below uses the unrounded
        // values.
        val screenSize = IntSize(screenWidth.roundToInt(), screenHeight.roundToInt())
        val fullScreenSize = Size(screenWidth, screenHeight)

        // The pointer rectangle, when present, takes priority over the widget rectangle as the
        // anchor.
        val anchorCenter = config.pointerRect?.center ?: config.widgetRect.center
        // The pivot is the anchor's position as a fraction of the screen, clamped to 0..1. For
        // example, an anchor centre at x = 270 on a 1080 px wide screen gives 0.25, and an anchor
        // past the right edge gives 1.
        val pivotFractionX = (anchorCenter.x / screenWidth).coerceIn(0f, 1f)
        val pivotFractionY = (anchorCenter.y / screenHeight).coerceIn(0f, 1f)

        // With the anchor excluded, the tinted barrier is drawn only when it has some alpha. The
        // scrim is always composed and receives the hole geometry and the dismissible flag.
        if (config.excludeAnchorFromBarrier) {
            if (barrierColor.alpha > 0f) {
                HoleModalBarrier(
                    color = barrierColor,
                    holeRect = config.holeRect,
                    holeShape = config.holeShape,
                )
            }
            HoleModalDismissScrim(
                config.holeRect,
                config.holeShape,
                barrierDismissible,
                dismiss,
                true,
                fullScreenSize,
            )
        } else if (barrierDismissible || barrierColor.alpha > 0f) {
            var barrierModifier: Modifier = Modifier.fillMaxSize()
            if (barrierDismissible) {
                barrierModifier = barrierModifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = dismiss,
                )
            }

            Box(barrierModifier) {
                if (barrierColor.alpha > 0f) {
                    CanvasBarrier(barrierColor)
                }
            }
        }

        // These states live in the BoxWithConstraints scope. `hasMeasured` is never reset, so
        // `menuSize` keeps the first non-zero measurement.
        var menuSize by remember { mutableStateOf(IntSize.Zero) }
        var hasMeasured by remember { mutableStateOf(false) }

        // The measuring pass sits at top-start with alpha 0 and wraps its content. Reports with a
        // zero width or height are ignored, so measuring continues until the menu has a real size.
        // No arrow offset and no height cap are given, so the natural size is measured.
        if (!hasMeasured) {
            // Invisible first pass to measure the menu before positioning it.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .alpha(0f)
                    .wrapContentSize()
                    .onSizeChanged { size ->
                        if (size.width > 0 && size.height > 0) {
                            menuSize = size
                            hasMeasured = true
                        }
                    },
            ) {
                MenuSurface(
                    config = config,
                    onDismiss = dismiss,
                    menuContent = menuContent,
                    arrowOffset = null,
                    arrowVerticalDirection = ArrowVerticalDirection.Down,
                    arrowHorizontalDirection = ArrowHorizontalDirection.Left,
                    maxHeight = null,
                )
            }
            // On this frame, layout and animation are skipped. The state change above triggers
            // recomposition, and that pass positions the menu.
            return@BoxWithConstraints
        }

        // Exactly one of the two layouts is non-null, matching `config.axis`. The `!!` below
        // depends on this, because it branches on the same axis value.
        val (menuPosition, verticalLayout, horizontalLayout) = when (config.axis) {
            MenuAxis.Vertical -> {
                val layout = calculateVerticalMenuLayout(
                    buildVerticalInput(
                        config = config,
                        screenSize = screenSize,
                        childWidth = menuSize.width.toFloat(),
                        childHeight = menuSize.height.toFloat(),
                        topPadding = topPadding,
                        bottomPadding = bottomPadding,
                        density = density,
                        layoutDirection = layoutDirection,
                    ),
                )
                // The computed position is rounded to whole pixels for the offset, e.g. 120.6
                // becomes 121.
                Triple(
                    IntOffset(layout.positionX.roundToInt(), layout.positionY.roundToInt()),
                    layout,
                    null,
                )
            }

            MenuAxis.Horizontal -> {
                val layout = calculateHorizontalMenuLayout(
                    buildHorizontalInput(
                        config = config,
                        screenSize = screenSize,
                        childWidth = menuSize.width.toFloat(),
                        childHeight = menuSize.height.toFloat(),
                        topPadding = topPadding,
                        bottomPadding = bottomPadding,
                        leftPadding = leftPadding,
                        rightPadding = rightPadding,
                        density = density,
                        layoutDirection = layoutDirection,
                    ),
                )
                Triple(
                    IntOffset(layout.positionX.roundToInt(), layout.positionY.roundToInt()),
                    null,
                    layout,
                )
            }
        }

        // The pivot fractions and the progress callback go to the animation layer.
        // `onDismissComplete` is passed through unchanged.
        AnimatedMenuLayer(
            visible = visible,
            durationMillis = config.transitionDurationMillis,
            pivotFractionX = pivotFractionX,
            pivotFractionY = pivotFractionY,
            onProgress = { progress = it },
            onDismissComplete = onDismissComplete,
        ) {
            Box(
                Modifier
                    .offset { menuPosition }
                    .wrapContentSize(),
            ) {
                when (config.axis) {
                    MenuAxis.Vertical -> {
                        val layout = verticalLayout!!
                        // The layout's pixel height limit is converted to Dp for the surface, and
                        // null passes no limit.
                        val verticalMaxHeight = layout.maxHeight?.let { rawHeight ->
                            with(density) { rawHeight.toDp() }
                        }
                        MenuSurface(
                            config = config,
                            onDismiss = dismiss,
                            menuContent = menuContent,
                            arrowOffset = layout.arrowOffset,
                            arrowVerticalDirection = layout.arrowDirection,
                            arrowHorizontalDirection = ArrowHorizontalDirection.Left,
                            maxHeight = verticalMaxHeight,
                        )
                    }

                    MenuAxis.Horizontal -> {
                        val layout = horizontalLayout!!
                        MenuSurface(
                            config = config,
                            onDismiss = dismiss,
                            menuContent = menuContent,
                            arrowOffset = layout.arrowOffset,
                            arrowVerticalDirection = ArrowVerticalDirection.Down,
                            arrowHorizontalDirection = layout.arrowDirection,
                            maxHeight = null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Chooses the widget for the axis. Only the vertical widget receives `maxHeight` and the vertical
 * arrow direction, and only the horizontal widget receives the horizontal direction. Menu content
 * is invoked with `onDismiss`, so items can close the overlay.
 */
@Composable
private fun MenuSurface(
    config: ChatContextMenuOverlayConfig,
    onDismiss: () -> Unit,
    menuContent: @Composable (() -> Unit) -> Unit,
    arrowOffset: Float?,
    arrowVerticalDirection: ArrowVerticalDirection,
    arrowHorizontalDirection: ArrowHorizontalDirection,
    maxHeight: Dp?,
) {
    when (config.axis) {
        MenuAxis.Vertical -> {
            ChatContextMenuVerticalWidget(
                arrowOffset = arrowOffset,
                modifier = config.menuModifier,
                shape = config.menuShape,
                triangleDirection = arrowVerticalDirection,
                triangleHeight = config.arrowHeight,
                triangleWidth = config.arrowWidth,
                maxHeight = maxHeight,
            ) {
                menuContent(onDismiss)
            }
        }

        MenuAxis.Horizontal -> {
            ChatContextMenuHorizontalWidget(
                arrowOffset = arrowOffset,
                modifier = config.menuModifier,
                shape = config.menuShape,
                triangleDirection = arrowHorizontalDirection,
                triangleHeight = config.arrowHeight,
                triangleWidth = config.arrowWidth,
            ) {
                menuContent(onDismiss)
            }
        }
    }
}

@Composable
private fun CanvasBarrier(color: Color) {
    // A plain full-screen tint, expressed as a barrier with a zero-sized rectangle and no hole
    // shape.
    HoleModalBarrier(
        color = color,
        holeRect = Rect.Zero,
        holeShape = null,
    )
}

/**
 * Converts every Dp value to pixels with the current density, and `margin` is fixed at 0. Screen
 * sizes come from the rounded IntSize. `config.topPadding` goes into `topPaddingVertical`, which
 * is separate from the safe-inset `topPadding`. The corner radius comes from the menu shape in the
 * current layout direction.
 */
private fun buildVerticalInput(
    config: ChatContextMenuOverlayConfig,
    screenSize: IntSize,
    childWidth: Float,
    childHeight: Float,
    topPadding: Dp,
    bottomPadding: Dp,
    density: Density,
    layoutDirection: LayoutDirection,
): VerticalMenuLayoutInput = VerticalMenuLayoutInput(
    widgetRect = config.widgetRect.toFloatRect(),
    pointerRect = config.pointerRect?.toFloatRect(),
    screenWidth = screenSize.width.toFloat(),
    screenHeight = screenSize.height.toFloat(),
    childWidth = childWidth,
    childHeight = childHeight,
    margin = 0f,
    topPadding = with(density) { topPadding.toPx() },
    bottomPadding = with(density) { bottomPadding.toPx() },
    arrowHeight = with(density) { config.arrowHeight.toPx() },
    spacing = with(density) { config.spacing.toPx() },
    arrowTriangleWidth = with(density) { config.arrowWidth.toPx() },
    horizontalMargin = with(density) { config.horizontalMargin.toPx() },
    maxBorderRadius = maxCornerRadiusPx(config.menuShape, density, layoutDirection),
    topPaddingVertical = with(density) { config.topPadding.toPx() },
    layoutMaxHeight = config.layoutMaxHeight?.let { with(density) { it.toPx() } },
)

/**
 * Like the vertical builder, but it omits the pointer rectangle and `layoutMaxHeight`. It adds the
 * physical left and right insets, and it puts the safe top and bottom insets in the `*Safe`
 * fields. `config.topPadding` goes into `topPaddingHorizontal`.
 */
private fun buildHorizontalInput(
    config: ChatContextMenuOverlayConfig,
    screenSize: IntSize,
    childWidth: Float,
    childHeight: Float,
    topPadding: Dp,
    bottomPadding: Dp,
    leftPadding: Dp,
    rightPadding: Dp,
    density: Density,
    layoutDirection: LayoutDirection,
): HorizontalMenuLayoutInput = HorizontalMenuLayoutInput(
    widgetRect = config.widgetRect.toFloatRect(),
    screenWidth = screenSize.width.toFloat(),
    screenHeight = screenSize.height.toFloat(),
    childWidth = childWidth,
    childHeight = childHeight,
    margin = 0f,
    leftPadding = with(density) { leftPadding.toPx() },
    rightPadding = with(density) { rightPadding.toPx() },
    topPaddingSafe = with(density) { topPadding.toPx() },
    bottomPaddingSafe = with(density) { bottomPadding.toPx() },
    arrowHeight = with(density) { config.arrowHeight.toPx() },
    spacing = with(density) { config.spacing.toPx() },
    arrowTriangleWidth = with(density) { config.arrowWidth.toPx() },
    horizontalMargin = with(density) { config.horizontalMargin.toPx() },
    maxBorderRadius = maxCornerRadiusPx(config.menuShape, density, layoutDirection),
    topPaddingHorizontal = with(density) { config.topPadding.toPx() },
)

/**
 * Copies the four edges unchanged into the layout package's rectangle type.
 */
private fun Rect.toFloatRect(): FloatRect =
    FloatRect(
        left = left,
        top = top,
        right = right,
        bottom = bottom,
    )
