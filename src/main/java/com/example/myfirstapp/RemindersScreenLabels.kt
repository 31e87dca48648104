/*
 * Holds reusable Russian button labels as composable lambdas with a RowScope receiver, fitting a
 * button's content slot; some use BtnText, others plain Text.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ====== common button texts ======

internal val enableButtonText: @Composable RowScope.() -> Unit = {
    BtnText("Включить")
}

internal val setupButtonText: @Composable RowScope.() -> Unit = {
    BtnText("Настроить")
}

/**
 * Uses plain Text rather than BtnText, as do the two labels below.
 */
internal val backTextButtonText: @Composable RowScope.() -> Unit = {
    Text("← Назад")
}

internal val allowNotificationsText: @Composable RowScope.() -> Unit = {
    Text("Разрешить уведомления")
}

internal val checkExamplesText: @Composable RowScope.() -> Unit = {
    Text("Проверить: показать примеры сейчас")
}
