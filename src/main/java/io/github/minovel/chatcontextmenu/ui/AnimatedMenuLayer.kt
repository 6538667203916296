package io.github.minovel.chatcontextmenu.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Fills the overlay and scales and fades [content] in from 0 to 1 over [durationMillis], about
 * the point at [pivotFractionX], [pivotFractionY] of the screen, and back to 0 once [visible]
 * turns false. Each value goes to [onProgress]; [onDismissComplete] is called when the exit ends.
 */
@Composable
internal fun AnimatedMenuLayer(
    visible: Boolean,
    durationMillis: Int,
    pivotFractionX: Float,
    pivotFractionY: Float,
    onProgress: (Float) -> Unit,
    onDismissComplete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(visible) {
        progress.animateTo(if (visible) 1f else 0f, tween(durationMillis)) {
            onProgress(value)
        }
        if (!visible) {
            onDismissComplete()
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = progress.value
                scaleY = progress.value
                alpha = progress.value
                transformOrigin = TransformOrigin(pivotFractionX, pivotFractionY)
            },
    ) {
        content()
    }
}
