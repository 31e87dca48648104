package com.example.myfirstapp

import androidx.compose.ui.graphics.ImageBitmap

/** Декодировать фото для показа (размер 600). */
internal suspend fun decodePhotoForDisplay(bytes: ByteArray): ImageBitmap =
    decodeForDisplay(bytes, size = 600)
