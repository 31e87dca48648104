package com.example.myfirstapp.ui.theme

/** The same display face, under the name some screens use. */
val displayFont = DisplayFont
