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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's small glyphs: one plain shape each, in the content colour. */
object BrandGlyph {
    /** Search by camera. */
    val ClipSearch: ImageVector = Icons.Filled.Search

    /** A QR tag: a square. */
    val Tag: ImageVector = glyph("Tag") { moveTo(3f, 3f); lineTo(21f, 3f); lineTo(21f, 21f); lineTo(3f, 21f); close() }

    /** The camera: a disc. */
    val Shoot: ImageVector = glyph("Shoot") {
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
    }

    /** The photo library: a triangle. */
    val Library: ImageVector = glyph("Library") { moveTo(12f, 3f); lineTo(21f, 21f); lineTo(3f, 21f); close() }

    private fun glyph(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathBuilder = shape)
            .build()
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
