/*
 * Holds the app's fixed Russian UI captions as ready-made Compose content lambdas, so screens pass
 * a label rather than build the Text themselves. Two shapes are used. RowScope-receiver lambdas
 * match content slots such as Material3 Button content. Receiver-less lambdas suit slots like
 * text-field labels or dialog titles. The object keeps no state, and each lambda reads the theme
 * only when it is composed.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * A Kotlin object is created once on first access, so every val here is a single lambda instance.
 * Callers get the same reference on every recomposition.
 */
internal object Labels {
  /**
   * The RowScope receiver means this value can only be invoked where a RowScope is in scope, such
   * as inside a Button's content. There, the Text is placed within that row.
   */
  internal val back: @Composable RowScope.() -> Unit = @Composable {
    Text("← Назад")
  }

  internal val gotIt: @Composable RowScope.() -> Unit = @Composable {
    Text("Понятно")
  }

  internal val myMealPlan: @Composable RowScope.() -> Unit = @Composable {
    Text("Мой план питания")
  }

  internal val preferences: @Composable RowScope.() -> Unit = @Composable {
    // This one uses BtnText instead of Text, as do analyses, takePhoto and gallery. Changing how
    // those four look means changing BtnText, not these lambdas.
    BtnText("Предпочтения")
  }

  internal val analyses: @Composable RowScope.() -> Unit = @Composable {
    BtnText("Анализы")
  }

  /**
   * With no receiver, this type cannot be passed to a parameter that expects a RowScope receiver,
   * and the reverse also fails. Moving a label between slot kinds means changing its declared
   * type.
   */
  internal val birthYear: @Composable () -> Unit = @Composable {
    Text("Год рождения")
  }

  internal val birthYearHint: @Composable () -> Unit = @Composable {
    Text("От возраста зависит, сколько калорий нужно в день")
  }

  internal val allergies: @Composable () -> Unit = @Composable {
    Text("Аллергии и непереносимость")
  }

  internal val notes: @Composable () -> Unit = @Composable {
    Text("Что ещё важно знать (необязательно)")
  }

  internal val proceed: @Composable RowScope.() -> Unit = @Composable {
    Text("Продолжить")
  }

  internal val takePhoto: @Composable RowScope.() -> Unit = @Composable {
    BtnText("📷 Снять")
  }

  internal val gallery: @Composable RowScope.() -> Unit = @Composable {
    BtnText("🖼 Галерея")
  }

  internal val deletePhoto: @Composable RowScope.() -> Unit = @Composable {
    // The 12.sp size is in scale-independent pixels, so it still grows or shrinks with the user's
    // system font scale.
    Text("Удалить", fontSize = 12.sp)
  }

  /**
   * Identical to confirmRevokeConsent but a separate instance, so editing this text does not change
   * that one.
   */
  internal val revokeConsent: @Composable RowScope.() -> Unit = @Composable {
    // colorScheme.error is looked up during composition, so the colour follows whichever
    // MaterialTheme encloses the caller.
    Text("Отозвать согласие и удалить анализы", color = MaterialTheme.colorScheme.error)
  }

  internal val takenOn: @Composable () -> Unit = @Composable {
    // The ДД.ММ.ГГГГ pattern is only displayed text. Nothing in this lambda checks or formats what
    // the user types.
    Text("Дата сдачи (ДД.ММ.ГГГГ)")
  }

  internal val confirmRevokeConsent: @Composable RowScope.() -> Unit = @Composable {
    Text("Отозвать согласие и удалить анализы", color = MaterialTheme.colorScheme.error)
  }

  internal val confirmDelete: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить", color = MaterialTheme.colorScheme.error)
  }

  /**
   * The same "Отмена" text also appears in cancelCopy and cancelAdd. Wording has
   * to be kept in step by hand.
   */
  internal val cancel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val revokeConsentQuestion: @Composable () -> Unit = @Composable {
    Text("Отозвать согласие?")
  }

  internal val revokeConsentWarning: @Composable () -> Unit = @Composable {
    Text("Все внесённые анализы и фото бланков будут удалены без возможности восстановления.")
  }

  internal val clearAll: @Composable () -> Unit = @Composable {
    Text("Снять все")
  }

  internal val copyBrief: @Composable RowScope.() -> Unit = @Composable {
    Text("📋 Скопировать анкету (без имени)")
  }

  internal val importPlanText: @Composable RowScope.() -> Unit = @Composable {
    Text("📥 Загрузить план текстом")
  }

  internal val copyPlanText: @Composable RowScope.() -> Unit = @Composable {
    Text("📤 Скопировать текущий план текстом")
  }

  internal val planNote: @Composable () -> Unit = @Composable {
    Text("Комментарий для клиента")
  }

  internal val targetKcal: @Composable () -> Unit = @Composable {
    Text("Ориентир, ккал/день")
  }

  internal val save: @Composable RowScope.() -> Unit = @Composable {
    Text("Сохранить")
  }

  internal val addItem: @Composable RowScope.() -> Unit = @Composable {
    Text("+ Добавить")
  }

  internal val remove: @Composable RowScope.() -> Unit = @Composable {
    Text("✕")
  }

  internal val copy: @Composable RowScope.() -> Unit = @Composable {
    Text("Скопировать")
  }

  internal val cancelCopy: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val allDays: @Composable RowScope.() -> Unit = @Composable {
    Text("Все дни")
  }

  internal val close: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть")
  }

  internal val pastePlan: @Composable () -> Unit = @Composable {
    Text("Вставьте план")
  }

  internal val planSample: @Composable () -> Unit = @Composable {
    // The embedded line breaks render as five lines, the fourth of them empty, because Text keeps
    // newline characters as they are.
    Text("ПН\nЗавтрак: Омлет, 150 г, 230 ккал\nОбед: Гречка с курицей, 300 г\n\nВТ = ПН")
  }

  internal val pasteFromClipboard: @Composable RowScope.() -> Unit = @Composable {
    Text("Вставить из буфера обмена")
  }

  internal val add: @Composable RowScope.() -> Unit = @Composable {
    Text("Добавить")
  }

  internal val cancelAdd: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val chooseAnother: @Composable RowScope.() -> Unit = @Composable {
    Text("Выбрать другое")
  }
}
