package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.myfirstapp.ui.theme.displayFont

/**
 * Kept as top-level vals so every caller shares one lambda instance instead of allocating per
 * recomposition. The RowScope receiver fits Row-based content slots such as Button's.
 */
internal val lambda1: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("Telegram")
}
internal val lambda2: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("WhatsApp")
}
internal val lambda3: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("Позвонить")
}
internal val lambda4: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("Закрыть")
}
/**
 * No receiver here, so these fit plain () -> Unit slots only.
 */
internal val lambda5: @Composable (() -> Unit) = { // () -> Unit
    Text("Мой профиль", fontFamily = displayFont)
}
internal val lambda6: @Composable (() -> Unit) = { // () -> Unit
    Text("Имя")
}
internal val lambda7: @Composable (() -> Unit) = { // () -> Unit
    Text("Телефон (WhatsApp, звонок)")
}
internal val lambda8: @Composable (() -> Unit) = { // () -> Unit
    Text("Telegram, имя пользователя")
}
internal val lambda9: @Composable (() -> Unit) = { // () -> Unit
    Text("Необязательно. Без него Telegram откроется по телефону")
}
internal val lambda10: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("Сохранить")
}
internal val lambda11: @Composable (RowScope.() -> Unit) = { // RowScope.() -> Unit
    Text("Отмена")
}
