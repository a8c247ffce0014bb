package au.solraro.assetlog.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's small glyphs: plain shapes drawn in the content colour. */
object BrandGlyph {
    /** Search by camera. */
    val ClipSearch: ImageVector = Icons.Filled.Search

    /** A QR tag: three finder squares and a few modules. */
    val Tag: ImageVector = glyph("Tag") {
        ring(3f, 3f, 8f); ring(13f, 3f, 8f); ring(3f, 13f, 8f)
        box(13f, 13f, 3f); box(18f, 18f, 3f); box(18f, 13f, 3f); box(13f, 18f, 3f)
    }

    /** A camera: body, viewfinder bump and lens. */
    val Shoot: ImageVector = glyph("Shoot") {
        moveTo(2f, 7f); lineTo(8f, 7f); lineTo(9.5f, 4f); lineTo(14.5f, 4f); lineTo(16f, 7f)
        lineTo(22f, 7f); lineTo(22f, 20f); lineTo(2f, 20f); close()
        moveTo(12f, 9f); lineTo(16f, 13.5f); lineTo(12f, 18f); lineTo(8f, 13.5f); close()
    }

    /** A stack of photos, the front one with a hill on it. */
    val Library: ImageVector = glyph("Library") {
        moveTo(6f, 2f); lineTo(22f, 2f); lineTo(22f, 18f); lineTo(20f, 18f); lineTo(20f, 4f); lineTo(6f, 4f); close()
        moveTo(2f, 6f); lineTo(18f, 6f); lineTo(18f, 22f); lineTo(2f, 22f); close()
        moveTo(4f, 8f); lineTo(4f, 20f); lineTo(16f, 20f); lineTo(16f, 8f); close()
        moveTo(5f, 19f); lineTo(9f, 12f); lineTo(12f, 16f); lineTo(13.5f, 14f); lineTo(15f, 19f); close()
    }

    private fun glyph(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, pathBuilder = shape)
            .build()

    private fun PathBuilder.box(x: Float, y: Float, side: Float) {
        moveTo(x, y); lineTo(x + side, y); lineTo(x + side, y + side); lineTo(x, y + side); close()
    }

    // A square outline with a solid centre, like a QR code's finder pattern.
    private fun PathBuilder.ring(x: Float, y: Float, side: Float) {
        box(x, y, side)
        moveTo(x + 1.5f, y + 1.5f); lineTo(x + 1.5f, y + side - 1.5f)
        lineTo(x + side - 1.5f, y + side - 1.5f); lineTo(x + side - 1.5f, y + 1.5f); close()
        box(x + 3f, y + 3f, side - 6f)
    }
}

/** One of [BrandGlyph]'s glyphs at [size], tinted like the text around it. */
@Composable
fun BrandGlyph(glyph: ImageVector, size: Dp, modifier: Modifier = Modifier) {
    Icon(glyph, contentDescription = null, modifier = modifier.size(size))
}

/** A menu row: a glyph, then its text. */
@Composable
fun BrandedMenuRow(text: String, glyph: ImageVector, glyphSize: Dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandGlyph(glyph, glyphSize)
        Spacer(Modifier.width(12.dp))
        Text(text)
    }
}

/** What a dialog is about, shown as a glyph beside its title. */
enum class Motif(val glyph: ImageVector) {
    Search(BrandGlyph.ClipSearch),
}

/** A dialog title led by its [motif]'s glyph. */
@Composable
fun MotifTitle(motif: Motif, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandGlyph(motif.glyph, 24.dp, Modifier.clearAndSetSemantics { })
        Spacer(Modifier.width(12.dp))
        Text(text)
    }
}
