package com.example.myfirstapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Ключ ожидающего быстрого действия, общий для всего приложения. */
object AppActions {
    /**
     * Compose state, so readers in composition recompose when it changes; null means none.
     */
    var pending by mutableStateOf<String?>(null)
}
