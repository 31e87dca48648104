/*
 * Holds composable lambdas that each emit one fixed piece of text, ready to pass directly into
 * Compose slots. The RowScope-receiver ones match the content slot of Material3 buttons, and the
 * plain ones suit title or label slots. The text is written inline rather than loaded from string
 * resources.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.myfirstapp.ui.theme.DisplayFont

internal val telegramButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Telegram")
}
internal val whatsAppButtonText: @Composable (RowScope.() -> Unit) = {
    Text("WhatsApp")
}
internal val callButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Позвонить")
}
internal val closeButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Закрыть")
}
/**
 * Only this title sets DisplayFont; every other label uses the surrounding text style.
 */
internal val profileTitle: @Composable (() -> Unit) = {
    Text("Мой профиль", fontFamily = DisplayFont)
}
internal val profileNameLabel: @Composable (() -> Unit) = {
    Text("Имя")
}
internal val profilePhoneLabel: @Composable (() -> Unit) = {
    Text("Телефон (WhatsApp, звонок)")
}
internal val profileTelegramLabel: @Composable (() -> Unit) = {
    Text("Telegram, имя пользователя")
}
internal val profileTelegramHint: @Composable (() -> Unit) = {
    Text("Необязательно. Без него Telegram откроется по телефону")
}
internal val profileSaveButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Сохранить")
}
internal val profileCancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Отмена")
}
