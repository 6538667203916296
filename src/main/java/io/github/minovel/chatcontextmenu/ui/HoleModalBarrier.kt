package io.github.minovel.chatcontextmenu.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Paints [color] over the whole overlay except [holeRect], cut out in [holeShape] (the rect itself
 * when null). A zero-size hole cuts nothing.
 */
@Composable
internal fun HoleModalBarrier(color: Color, holeRect: Rect, holeShape: Shape?) {
    Canvas(Modifier.fillMaxSize()) {
        clipPath(holePath(holeRect, holeShape, this, layoutDirection), ClipOp.Difference) {
            drawRect(color)
        }
    }
}

/**
 * A layer over the [screenSize] that calls [onDismiss] on a tap when [dismissible]. With
 * [passThroughHole] it leaves out [holeRect] in [holeShape], so taps there reach the widget below.
 */
@Composable
internal fun HoleModalDismissScrim(
    holeRect: Rect,
    holeShape: Shape?,
    dismissible: Boolean,
    onDismiss: () -> Unit,
    passThroughHole: Boolean,
    screenSize: Size,
) {
    if (!dismissible) return
    val density = LocalDensity.current
    // A clipped layer takes no pointer events outside its outline.
    val outsideHole = GenericShape { _, layoutDirection ->
        val screen = Path().apply { addRect(Rect(0f, 0f, screenSize.width, screenSize.height)) }
        if (passThroughHole) {
            val hole = holePath(holeRect, holeShape, density, layoutDirection)
            op(screen, hole, PathOperation.Difference)
        } else {
            addPath(screen)
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .clip(outsideHole)
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
    )
}

/**
 * The shape that [modifier] carries: the `shape` value of its first element that exposes one, as
 * `Modifier.clip(shape)` does; null when none does.
 */
internal fun findHoleShape(modifier: Modifier): Shape? =
    modifier.foldIn<Shape?>(null) { found, element ->
        found ?: (element as? InspectableValue)?.inspectableElements
            ?.firstOrNull { it.name == "shape" }?.value as? Shape
    }

/**
 * [shape]'s outline at [rect]'s size, placed at its top-left corner.
 */
private fun holePath(
    rect: Rect,
    shape: Shape?,
    density: Density,
    layoutDirection: LayoutDirection,
): Path = Path().apply {
    addOutline((shape ?: RectangleShape).createOutline(rect.size, layoutDirection, density))
    translate(rect.topLeft)
}
