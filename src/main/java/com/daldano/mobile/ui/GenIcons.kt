/*
 * Builds the app's outline icons as Compose ImageVectors from SVG-style path strings. Each public
 * property calls the private outline helper once, when the object is first used, and keeps the
 * finished vector as a plain shared value. The helper parses every path string and adds it as a
 * stroked path on the same 24-unit viewport.
 */
package com.daldano.mobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * The app's icon set, built as Compose vectors on a 24 by 24 grid.
 * Every glyph is an outline drawn with a round 1.5 stroke.
 */
object GenIcons {

    /**
     * Each path string becomes its own stroke-only path, in the order given, so later paths are
     * drawn over earlier ones; name becomes the vector's name.
     */
    private fun outline(name: String, vararg paths: String): ImageVector {
        // Size and viewport are both 24, so one path unit maps to one dp at the default size.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (data in paths) {
            // No fill is passed, so closed shapes such as the rounded squares are drawn only as
            // outlines.
            builder.addPath(
                pathData = PathParser().parsePathString(data).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }

    /** An arrow pointing left. */
    val Back: ImageVector = outline(
        "Back",
        "M14.5 5.5 L8 12 L14.5 18.5",
        "M8 12 H21",
    )

    /** A phone-shaped remote with a round pad. */
    val Remote: ImageVector = outline(
        "Remote",
        "M9 2.5 H15 Q17.5 2.5 17.5 5 V19 Q17.5 21.5 15 21.5 H9 Q6.5 21.5 6.5 19 V5 Q6.5 2.5 9 2.5 Z",
        "M10.25 6 H13.75",
        "M12 9 A3 3 0 1 1 12 15 A3 3 0 1 1 12 9 Z",
        "M10 18 H10.05 M14 18 H14.05",
    )

    /** A tray with an arrow going up out of it. */
    val Send: ImageVector = outline(
        "Send files",
        "M4 8.5 V18 Q4 20 6 20 H18 Q20 20 20 18 V8.5",
        "M12 15 V3 M7.5 7.5 L12 3 L16.5 7.5",
    )

    /**
     * Four rounded squares in a two-by-two grid, each 6 units wide with 1.5-unit corner curves.
     */
    val Apps: ImageVector = outline(
        "Apps",
        "M5 3.5 H8 Q9.5 3.5 9.5 5 V8 Q9.5 9.5 8 9.5 H5 Q3.5 9.5 3.5 8 V5 Q3.5 3.5 5 3.5 Z",
        "M16 3.5 H19 Q20.5 3.5 20.5 5 V8 Q20.5 9.5 19 9.5 H16 Q14.5 9.5 14.5 8 V5 Q14.5 3.5 16 3.5 Z",
        "M5 14.5 H8 Q9.5 14.5 9.5 16 V19 Q9.5 20.5 8 20.5 H5 Q3.5 20.5 3.5 19 V16 Q3.5 14.5 5 14.5 Z",
        "M16 14.5 H19 Q20.5 14.5 20.5 16 V19 Q20.5 20.5 19 20.5 H16 Q14.5 20.5 14.5 19 V16 Q14.5 14.5 16 14.5 Z",
    )

    /** A sparkle with two small crosses. */
    val Clean: ImageVector = outline(
        "Clean up",
        "M12 3 L13.8 8.2 L19 10 L13.8 11.8 L12 17 L10.2 11.8 L5 10 L10.2 8.2 Z",
        "M19 15 V21 M16 18 H22",
        "M4 3 V6 M2.5 4.5 H5.5",
    )

    /**
     * A roof line, the walls, and a door opening cut into the bottom edge.
     */
    val Home: ImageVector = outline(
        "Home screen",
        "M3 10.5 L12 3 L21 10.5",
        "M5.5 8.5 V19 Q5.5 20.5 7 20.5 H17 Q18.5 20.5 18.5 19 V8.5",
        "M9.5 20.5 V14 H14.5 V20.5",
    )

    /**
     * A screen with a check mark breaking through its top-right corner, and a stand below it.
     */
    val Check: ImageVector = outline(
        "Check my TV",
        "M20 10.5 V17 Q20 19 18 19 H6 Q4 19 4 17 V6 Q4 4 6 4 H14",
        "M10 10.5 L13 13.5 L21 5.5",
        "M9 22 H15 M12 19 V22",
    )

    /**
     * Segments only 0.05 units long, such as H7.55, show up as dots because of the round line
     * caps.
     */
    val Storage: ImageVector = outline(
        "Free up space",
        "M6 4 H18 Q20 4 20 6 V18 Q20 20 18 20 H6 Q4 20 4 18 V6 Q4 4 6 4 Z",
        "M4 14.5 H20",
        "M7.5 17.5 H7.55 M11 17.5 H11.05",
        "M8 8 H16",
    )

    /**
     * A shield outline with a short horizontal bar across its middle.
     */
    val Shield: ImageVector = outline(
        "Block ads",
        "M12 2.5 Q16 5 20 5 V11 Q20 17.5 12 21.5 Q4 17.5 4 11 V5 Q8 5 12 2.5 Z",
        "M9 12 H15",
    )

    /**
     * A large circular arc with a corner-shaped arrowhead at its start, and clock hands at the
     * centre.
     */
    val Restore: ImageVector = outline(
        "Restore",
        "M4 8 A8.5 8.5 0 1 1 3.5 15.5",
        "M4 3 V8.5 H9.5",
        "M12 7 V12 L15.5 14",
    )
}
