/*
 * Supplies fixed labels, mostly single Text calls with Russian strings, that buttons and fields
 * take as composable content. Each label is a private lambda built once when the object
 * initializes. A matching internal getter returns that same stored instance on every read. Labels
 * typed RowScope.() -> Unit fit row-scoped slots such as button content, while plain () -> Unit
 * ones fit slots that take a parameterless composable.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.myfirstapp.ui.theme.DisplayFont

/**
 * Shared composable lambdas (button labels, field labels and hints) used by the progress screen.
 */
object ProgressLabels {
  /**
   * Returning the stored field instead of writing a new lambda here keeps each read pointing at
   * the one instance created at initialization.
   */
  internal val askHeight: @Composable RowScope.() -> Unit
    get() {
      return askHeightLabel
    }

  /**
   * The explicit 15.sp size sets this label apart from the Text labels that pass no fontSize.
   */
  private val askHeightLabel: @Composable RowScope.() -> Unit = {
    Text("📏 Укажите рост — покажем норму веса", fontSize = 15.sp)
  }

  internal val recordWeight: @Composable RowScope.() -> Unit
    get() {
      return recordWeightLabel
    }

  /**
   * Delegates to BtnText rather than calling Text directly, so its styling comes from that
   * function.
   */
  private val recordWeightLabel: @Composable RowScope.() -> Unit = {
    BtnText("Записать вес")
  }

  internal val showProgress: @Composable RowScope.() -> Unit
    get() {
      return showProgressLabel
    }

  private val showProgressLabel: @Composable RowScope.() -> Unit = {
    BtnText("Динамика")
  }

  internal val cancel: @Composable RowScope.() -> Unit
    get() {
      return cancelLabel
    }

  private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * Has no RowScope receiver, so it cannot be used as row-scoped button content.
   */
  internal val todayRecord: @Composable () -> Unit
    get() {
      return todayRecordLabel
    }

  private val todayRecordLabel: @Composable () -> Unit = {
    Text("Запись на сегодня")
  }

  internal val dialogHeight: @Composable () -> Unit
    get() {
      return dialogHeightLabel
    }

  private val dialogHeightLabel: @Composable () -> Unit = {
    Text("Рост, см")
  }

  internal val heightHint: @Composable () -> Unit
    get() {
      return heightHintLabel
    }

  private val heightHintLabel: @Composable () -> Unit = {
    Text("Один раз — чтобы считать норму веса")
  }

  internal val minus: @Composable RowScope.() -> Unit
    get() {
      return minusLabel
    }

  /**
   * This is the Unicode minus sign, not an ASCII hyphen. Its 24.sp size and DisplayFont match the
   * "+" label, so both step buttons render alike.
   */
  private val minusLabel: @Composable RowScope.() -> Unit = {
    Text("−",
        fontSize = 24.sp,
        fontFamily = DisplayFont)
  }

  internal val plus: @Composable RowScope.() -> Unit
    get() {
      return plusLabel
    }

  private val plusLabel: @Composable RowScope.() -> Unit = {
    Text("+",
        fontSize = 24.sp,
        fontFamily = DisplayFont)
  }

  internal val back: @Composable RowScope.() -> Unit
    get() {
      return backLabel
    }

  private val backLabel: @Composable RowScope.() -> Unit = {
    Text("← Назад")
  }

  internal val recordWeightAndMeasures: @Composable RowScope.() -> Unit
    get() {
      return recordWeightAndMeasuresLabel
    }

  private val recordWeightAndMeasuresLabel: @Composable RowScope.() -> Unit = {
    Text("Записать вес и замеры")
  }

  /**
   * Renders the same text as dialogHeight but is a separate lambda instance, so changing one
   * leaves the other as it is.
   */
  internal val height: @Composable () -> Unit
    get() {
      return heightLabel
    }

  private val heightLabel: @Composable () -> Unit = {
    Text("Рост, см")
  }

  internal val save: @Composable RowScope.() -> Unit
    get() {
      return saveLabel
    }

  private val saveLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val edit: @Composable RowScope.() -> Unit
    get() {
      return editLabel
    }

  private val editLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить")
  }

  internal val connectScales: @Composable RowScope.() -> Unit
    get() {
      return connectScalesLabel
    }

  private val connectScalesLabel: @Composable RowScope.() -> Unit = {
    Text("Подключить весы")
  }

  internal val remove: @Composable RowScope.() -> Unit
    get() {
      return removeLabel
    }

  /**
   * Shows only a cross glyph with no word beside it, unlike the other labels.
   */
  private val removeLabel: @Composable RowScope.() -> Unit = {
    Text("✕")
  }
}
