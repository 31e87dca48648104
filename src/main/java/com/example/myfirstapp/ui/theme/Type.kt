package com.example.myfirstapp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** Material 3's standard type scale. */
val Typography = Typography()

/** The display face of headings: the system serif. */
val DisplayFont: FontFamily = FontFamily.Serif
