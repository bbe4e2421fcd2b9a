/*
 * Holds named Compose Color constants, each given as a packed ARGB Long literal; they are plain
 * top-level values with no behaviour.
 */
package ca.evratec.wlednativeandroid.ui.theme

import androidx.compose.ui.graphics.Color

/** Suit-screen palette: neon accents on near-black. */
val neonCyan = Color(0xFF00E5FF)
val neonMagenta = Color(0xFFFF00C8)
val neonPink = Color(0xFFFF4FA0)
val neonPurple = Color(0xFF9D4DFF)
val raveBlack = Color(0xFF07070A)
val raveBlackSoft = Color(0xFF16161D)
val raveGreyLight = Color(0xFF9A9AA8)
val raveTextHi = Color(0xFFF4F4F8)
val raveTextLo = Color(0xFFB0B0BE)
