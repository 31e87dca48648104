package com.example.myfirstapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Gold is the primary color in dark mode, where Plum fills the highest surface containers instead.
 */
val Gold = Color(0xFFC4A676)
val Cream = Color(0xFFF6F0EC)
val GoldDeep = Color(0xFF7D5F32)
val GoldPale = Color(0xFFF0E4CF)
val Plum = Color(0xFF2E2226)        // primary accent in light mode
val Sand = Color(0xFFE9DCD3)
val Card = Color(0xFFFFFDFB)
val Muted = Color(0xFF6E5F5F)
val Line = Color(0xFFDDD1C9)
val Rose = Color(0xFFA8707A)        // tertiary accent in light mode

// Dark mode
val PlumDeep = Color(0xFF1C1416)        // background and surface
val PlumSoft = Color(0xFF3A2D31)        // surface variant
val CreamSoft = Color(0xFFCDBFBA)       // text on surface variant
