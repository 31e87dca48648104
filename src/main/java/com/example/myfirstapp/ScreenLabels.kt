/*
 * Supplies fixed Russian text for the app's buttons, form fields, dialogs and notices, with each
 * composable emitting one text element holding a literal string. Functions with a RowScope
 * receiver can only be called where a RowScope is in scope, such as a button's content lambda; the
 * others fit anywhere. None holds state or takes parameters, so changing wording means editing the
 * literal here.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button Labels
@Composable
internal fun RowScope.LoginByCodeButtonLabel() {
    // The RowScope receiver is never used in the body; it only limits where the label may be
    // called.
    Text("← Вход по коду")
}

@Composable
internal fun ServerAddressLabel() {
    Text("Адрес сервера")
}

@Composable
internal fun RowScope.RefreshButtonLabel() {
    Text("Обновить")
}

@Composable
internal fun RowScope.LogoutButtonLabel() {
    Text("Выйти")
}

@Composable
internal fun RowScope.AddClientButtonLabel() {
    Text("Добавить клиента")
}

@Composable
internal fun RowScope.ProfileButtonLabel() {
    // Goes through BtnText instead of Text, so its look follows BtnText rather than the plain Text
    // labels.
    BtnText("👤 Мой профиль для клиентов")
}

@Composable
internal fun NewClientLabel() {
    Text(text = "Новый клиент")
}

@Composable
internal fun NameLabel() {
    Text(text = "Имя")
}

@Composable
internal fun RowScope.CreateButtonLabel() {
    Text("Создать")
}

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("Отмена")
}

@Composable
internal fun LoginCodeLabel() {
    Text(text = "Код для входа")
}

@Composable
internal fun RowScope.SendButtonLabel() {
    Text("Отправить")
}

@Composable
internal fun RowScope.DoneButtonLabel() {
    Text("Готово")
}

@Composable
internal fun WomanLabel() {
    Text(text = "Женщина")
}

@Composable
internal fun ManLabel() {
    Text(text = "Мужчина")
}

@Composable
internal fun RowScope.AllClientsButtonLabel() {
    Text("← Все клиенты")
}

@Composable
internal fun RowScope.SessionDoneButtonLabel() {
    BtnText("Сеанс прошёл")
}

@Composable
internal fun RowScope.CancelOutlinedButtonLabel() {
    BtnText("Отменить")
}

@Composable
internal fun RowScope.FiveSessionsButtonLabel() {
    BtnText("5 сеансов")
}

@Composable
internal fun RowScope.TenSessionsButtonLabel() {
    BtnText("10 сеансов")
}

@Composable
internal fun RowScope.QuestionnaireButtonLabel() {
    BtnText("Анкета")
}

@Composable
internal fun RowScope.NutritionPlanButtonLabel() {
    BtnText("План питания")
}

@Composable
internal fun RowScope.NewLoginCodeButtonLabel() {
    Text("Новый код для входа")
}

@Composable
internal fun RowScope.RefreshSessionsButtonLabel() {
    Text("Обновить")
}

@Composable
internal fun RowScope.YesButtonLabel() {
    Text("Да")
}

@Composable
internal fun RowScope.CancelDialogButtonLabel() {
    // Same text as CancelButtonLabel and CancelDeleteButtonLabel, but a separate function, so
    // editing one leaves the others unchanged.
    Text("Отмена")
}

@Composable
internal fun CounterResetNoticeLabel() {
    // Has no RowScope receiver, so this notice can be placed outside a row.
    Text("Счётчик начнётся заново, прежний остаток обнулится.")
}

@Composable
internal fun RowScope.DeleteButtonLabel() {
    // The only label here that sets a colour, taking the theme's error colour for the destructive
    // action.
    Text("Удалить", color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun RowScope.CancelDeleteButtonLabel() {
    Text("Отмена")
}

@Composable
internal fun DeleteClientQuestionLabel() {
    Text("Удалить клиента?")
}

@Composable
internal fun DeleteWarningLabel() {
    Text("Все её данные будут удалены без возможности восстановления.")
}
