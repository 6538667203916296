/*
 * Rasterizes the vertical and horizontal outer menu paths into bitmaps and samples single pixels,
 * checking that a row beside the top edge, or a column beside the right edge, is filled at one
 * spot but empty at another, while the middle stays filled.
 */
package io.github.minovel.chatcontextmenu.ui.shape

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.minovel.chatcontextmenu.model.ArrowHorizontalDirection
import io.github.minovel.chatcontextmenu.model.ArrowVerticalDirection
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuShapePathTest {
    private val shape = RoundedCornerShape(8.dp)
    private val density = Density(1f)

    /**
     * Bitmap dimensions come from truncating the float size, and a default Paint fills the path,
     * so covered pixels end up opaque.
     */
    private fun fill(path: Path, size: Size): PixelMap {
        val image = ImageBitmap(size.width.toInt(), size.height.toInt())
        Canvas(image).drawPath(path, Paint())
        return image.toPixelMap()
    }

    /**
     * The 0.9 threshold treats partly covered, anti-aliased edge pixels as unfilled.
     */
    private fun PixelMap.filled(x: Int, y: Int) = this[x, y].alpha > 0.9f

    @Test
    fun arrowPokesThroughTheEdgeOfTheBody() {
        val size = Size(100f, 60f)
        val up = fill(
            verticalMenuOuterPath(
                size, 16f, 10f, 40f, ArrowVerticalDirection.Up, shape, density, LayoutDirection.Ltr,
            ),
            size,
        )
        // Row 2 sits just inside the top edge: x=40 must be covered, x=70 must not.
        assertTrue(up.filled(40, 2))
        assertTrue(!up.filled(70, 2))
        assertTrue(up.filled(50, 35))

        val right = fill(
            horizontalMenuOuterPath(
                size, 16f, 10f, 30f, ArrowHorizontalDirection.Right, shape, density, LayoutDirection.Ltr,
            ),
            size,
        )
        // Column 97 sits just inside the right edge: y=30 must be covered, y=10 must not.
        assertTrue(right.filled(97, 30))
        assertTrue(!right.filled(97, 10))
        assertTrue(right.filled(45, 30))
    }
}
