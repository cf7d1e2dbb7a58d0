package org.prirevia.clearimageiptv.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette; res/values/colors.xml holds clear_cyan and clear_navy with the same values.
val ClearNavy = Color(0xFF0B1426)
val ClearNavyRaised = Color(0xFF17243D)
val ClearCyan = Color(0xFF35D0E6)
val ClearBlue = Color(0xFF2A5CAA)
val ClearCoral = Color(0xFFFF7A6B)
