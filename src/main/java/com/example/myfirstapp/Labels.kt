package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each value captures no state, so one lambda instance is made once and reused on every
 * recomposition instead of being allocated per call.
 */
internal object ComposableSingletons {
  /**
   * The RowScope receiver means these values fit only slots typed RowScope.() -> Unit. The
   * receiver-less ones further down fit only () -> Unit slots, so the two kinds cannot be swapped.
   */
  internal val lambda827060301: @Composable RowScope.() -> Unit = @Composable {
    Text("← Назад")
  }

  internal val lambda1712404715: @Composable RowScope.() -> Unit = @Composable {
    Text("Понятно")
  }

  internal val lambdaNeg1182123627: @Composable RowScope.() -> Unit = @Composable {
    Text("Мой план питания")
  }

  internal val lambda1229887099: @Composable RowScope.() -> Unit = @Composable {
    BtnText("Предпочтения")
  }

  internal val lambda2146991026: @Composable RowScope.() -> Unit = @Composable {
    BtnText("Анализы")
  }

  /**
   * Labels without a RowScope receiver start here.
   */
  internal val lambdaNeg1026820908: @Composable () -> Unit = @Composable {
    Text("Год рождения")
  }

  internal val lambdaNeg2111423199: @Composable () -> Unit = @Composable {
    Text("От возраста зависит, сколько калорий нужно в день")
  }

  internal val lambdaNeg683722805: @Composable () -> Unit = @Composable {
    Text("Аллергии и непереносимость")
  }

  internal val lambda264766924: @Composable () -> Unit = @Composable {
    Text("Что ещё важно знать (необязательно)")
  }

  internal val lambda1224142127: @Composable RowScope.() -> Unit = @Composable {
    Text("Продолжить")
  }

  internal val lambda411377342: @Composable RowScope.() -> Unit = @Composable {
    BtnText("📷 Снять")
  }

  internal val lambda1459918716: @Composable RowScope.() -> Unit = @Composable {
    BtnText("🖼 Галерея")
  }

  internal val lambda674237733: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить", fontSize = 12.sp)
  }

  /**
   * Identical to lambdaNeg1509211426 but a separate instance, so editing this text does not change
   * that one.
   */
  internal val lambdaNeg564038241: @Composable RowScope.() -> Unit = @Composable {
    Text("Отозвать согласие и удалить анализы", color = MaterialTheme.colorScheme.error)
  }

  internal val lambdaNeg856860872: @Composable () -> Unit = @Composable {
    Text("Дата сдачи (ДД.ММ.ГГГГ)")
  }

  internal val lambdaNeg1509211426: @Composable RowScope.() -> Unit = @Composable {
    Text("Отозвать согласие и удалить анализы", color = MaterialTheme.colorScheme.error)
  }

  internal val lambdaNeg1957824814: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить", color = MaterialTheme.colorScheme.error)
  }

  /**
   * The same "Отмена" text also appears in lambdaNeg791482202 and lambdaNeg1873384153. Wording has
   * to be kept in step by hand.
   */
  internal val lambda615139796: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val lambdaNeg1132509735: @Composable () -> Unit = @Composable {
    Text("Отозвать согласие?")
  }

  internal val lambda153972570: @Composable () -> Unit = @Composable {
    Text("Все внесённые анализы и фото бланков будут удалены без возможности восстановления.")
  }

  internal val lambda1034368221: @Composable () -> Unit = @Composable {
    Text("Снять все")
  }

  internal val lambda2104891339: @Composable RowScope.() -> Unit = @Composable {
    Text("📋 Скопировать анкету (без имени)")
  }

  internal val lambdaNeg1463625271: @Composable RowScope.() -> Unit = @Composable {
    Text("📥 Загрузить план текстом")
  }

  internal val lambda1217717974: @Composable RowScope.() -> Unit = @Composable {
    Text("📤 Скопировать текущий план текстом")
  }

  internal val lambdaNeg114615157: @Composable () -> Unit = @Composable {
    Text("Комментарий для клиента")
  }

  internal val lambda1691248495: @Composable () -> Unit = @Composable {
    Text("Ориентир, ккал/день")
  }

  internal val lambda1036348103: @Composable RowScope.() -> Unit = @Composable {
    Text("Сохранить")
  }

  internal val lambda1621453732: @Composable RowScope.() -> Unit = @Composable {
    Text("+ Добавить")
  }

  internal val lambdaNeg956503488: @Composable RowScope.() -> Unit = @Composable {
    Text("✕")
  }

  internal val lambdaNeg1080301592: @Composable RowScope.() -> Unit = @Composable {
    Text("Скопировать")
  }

  internal val lambdaNeg791482202: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val lambda1447248525: @Composable RowScope.() -> Unit = @Composable {
    Text("Все дни")
  }

  internal val lambda1482083809: @Composable RowScope.() -> Unit = @Composable {
    Text("Закрыть")
  }

  internal val lambda797588875: @Composable () -> Unit = @Composable {
    Text("Вставьте план")
  }

  /**
   * The sample shows the expected layout: a day header on its own line, "meal: dish, grams, kcal"
   * lines, a blank line between days, and "ВТ = ПН" to copy one day from another.
   */
  internal val lambda966840460: @Composable () -> Unit = @Composable {
    Text("ПН\nЗавтрак: Омлет, 150 г, 230 ккал\nОбед: Гречка с курицей, 300 г\n\nВТ = ПН")
  }

  internal val lambdaNeg844075640: @Composable RowScope.() -> Unit = @Composable {
    Text("Вставить из буфера обмена")
  }

  internal val lambda1022629541: @Composable RowScope.() -> Unit = @Composable {
    Text("Добавить")
  }

  internal val lambdaNeg1873384153: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val lambda1336383276: @Composable RowScope.() -> Unit = @Composable {
    Text("Выбрать другое")
  }
}
