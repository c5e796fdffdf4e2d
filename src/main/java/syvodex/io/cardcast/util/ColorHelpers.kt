/*
 * Parses a color string into an Android color int after upper-casing it.
 */
package syvodex.io.cardcast.util

import android.graphics.Color

fun parseColorString(color: String): Int = Color.parseColor(color.toUpperCase())
