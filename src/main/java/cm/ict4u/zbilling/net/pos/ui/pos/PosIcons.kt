/*
 * Builds the till's icons as Compose vector images from path-data strings, each drawn on a 24 by
 * 24 dp canvas with a 24-unit viewport and filled solid black. The private icon helper turns one
 * or more path strings into a single ImageVector, and the PosIcons object holds the results as
 * properties, built once when the object is first used.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Each string becomes its own path, added in order so later paths draw over earlier ones. The
 * evenOdd choice applies to all paths of one icon, and with even-odd fill an overlapping inner
 * subpath is left as a hole.
 */
private fun icon(name: String, vararg paths: String, evenOdd: Boolean = false): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        paths.forEach { data ->
            addPath(
                pathData = addPathNodes(data),
                pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
                fill = SolidColor(Color.Black)
            )
        }
    }.build()

/**
 * The till's icons, each a plain vector path drawn on the 24-unit grid of [icon].
 */
object PosIcons {
    // Without evenOdd the default non-zero fill is used, under which overlapping subpaths stay
    // filled.
    val add = icon("add", "M11 5h2v6h6v2h-6v6h-2v-6H5v-2h6z")
    val addCircle = icon("addCircle", "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 7h2v4h4v2h-4v4h-2v-4H7v-2h4z", evenOdd = true)
    val backspace = icon("backspace", "M8 5h13v14H8l-6-7zM11.4 9.3l1.4-1.4 1.7 1.7 1.7-1.7 1.4 1.4-1.7 1.7 1.7 1.7-1.4 1.4-1.7-1.7-1.7 1.7-1.4-1.4 1.7-1.7z", evenOdd = true)
    val barcode = icon("barcode", "M3 5h2v14H3zM6 5h1v14H6zM8 5h3v14H8zM12 5h1v14h-1zM14 5h2v14h-2zM17 5h1v14h-1zM19 5h2v14h-2z")
    // Passes two path strings, both drawn with non-zero fill.
    val cart = icon(
        "cart",
        "M1 3h4l1 3h16l-3 8H8.7l.6 2H19v2H8L4.6 5H1z",
        "M8 18.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3zM17 18.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z",
    )
    val checkCircle = icon("checkCircle", "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM10 16.4l-4.2-4.2 1.4-1.4 2.8 2.8 6.8-6.8 1.4 1.4z", evenOdd = true)
    val chevronRight = icon("chevronRight", "M9.3 6.3l1.4-1.4 7.1 7.1-7.1 7.1-1.4-1.4 5.7-5.7z")
    val close = icon("close", "M5.6 4.2L12 10.6l6.4-6.4 1.4 1.4-6.4 6.4 6.4 6.4-1.4 1.4-6.4-6.4-6.4 6.4-1.4-1.4 6.4-6.4-6.4-6.4z")
    val eye = icon("eye", "M12 5C6 5 2 12 2 12s4 7 10 7 10-7 10-7-4-7-10-7zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z", evenOdd = true)
    val fire = icon("fire", "M12 2c1 4 6 6 6 12a6 6 0 0 1-12 0c0-3 2-5 3-6 0 2 1 3 2 3 0-3-1-6 1-9z")
    val grid = icon("grid", "M3 3h8v8H3zM13 3h8v8h-8zM3 13h8v8H3zM13 13h8v8h-8z")
    val image = icon("image", "M3 4h18v16H3zM5 18h14l-4.5-6-3.5 4.5-2.5-3z", evenOdd = true)
    val pause = icon("pause", "M6 5h4v14H6zM14 5h4v14h-4z")
    val person = icon("person", "M12 4a4 4 0 1 1 0 8a4 4 0 1 1 0-8zM4 20c0-4 4-6 8-6s8 2 8 6z")
    val print = icon("print", "M7 3h10v4H7zM3 8h18v9h-4v4H7v-4H3zM9 14v5h6v-5z", evenOdd = true)
    val register = icon("register", "M6 4h8v4H6zM4 10h16l1 10H3zM8 13h2v2H8zM11 13h2v2h-2zM14 13h2v2h-2z", evenOdd = true)
    val remove = icon("remove", "M5 11h14v2H5z")
    val trash = icon("trash", "M9 3h6v2h5v2H4V5h5zM6 8h12l-1 13H7z")
}
