package com.example.myfirstapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.myfirstapp.ui.theme.displayFont

/**
 * Shared composable lambdas (button labels, field labels and hints) used by the progress screen.
 */
object `ComposableSingletons$ProgressKt` {
  /**
   * The getter always hands back the stored lambda and never builds a new one, so every caller
   * receives the same instance. Compose can then treat the content argument as unchanged and skip
   * recomposing it.
   */
  internal val `lambda$_1407827240`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1407827240
    }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
   * passed directly as button content.
   */
  private val f_lambda1407827240: @Composable RowScope.() -> Unit = {
    Text("📏 Укажите рост — покажем норму веса", fontSize = 15.sp)
  }

  internal val `lambda$_1808331848`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1808331848
    }

  private val f_lambda1808331848: @Composable RowScope.() -> Unit = {
    BtnText("Записать вес")
  }

  internal val `lambda$_945196230`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda945196230
    }

  private val f_lambda945196230: @Composable RowScope.() -> Unit = {
    BtnText("Динамика")
  }

  internal val `lambda$_886924234`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda886924234
    }

  private val f_lambda886924234: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * This lambda has no receiver, so it fits text field label and placeholder slots rather than
   * button content.
   */
  internal val `lambda$1621057425`: @Composable () -> Unit
    get() {
      return f_lambda1621057425
    }

  private val f_lambda1621057425: @Composable () -> Unit = {
    Text("Запись на сегодня")
  }

  internal val `lambda$1590168933`: @Composable () -> Unit
    get() {
      return f_lambda1590168933
    }

  /**
   * The text is identical to the other "Рост, см" label, but the two are separate instances, so
   * editing one leaves the other unchanged.
   */
  private val f_lambda1590168933: @Composable () -> Unit = {
    Text("Рост, см")
  }

  internal val `lambda$_1325249480`: @Composable () -> Unit
    get() {
      return f_lambda1325249480
    }

  private val f_lambda1325249480: @Composable () -> Unit = {
    Text("Один раз — чтобы считать норму веса")
  }

  internal val `lambda$1562370244`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1562370244
    }

  /**
   * This is the Unicode minus sign, not an ASCII hyphen. Its 24.sp size and displayFont match the
   * "+" label, so both step buttons render alike.
   */
  private val f_lambda1562370244: @Composable RowScope.() -> Unit = {
    Text("−",
        fontSize = 24.sp,
        fontFamily = displayFont)
  }

  internal val `lambda$491723437`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda491723437
    }

  private val f_lambda491723437: @Composable RowScope.() -> Unit = {
    Text("+",
        fontSize = 24.sp,
        fontFamily = displayFont)
  }

  internal val `lambda$18372011`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda18372011
    }

  private val f_lambda18372011: @Composable RowScope.() -> Unit = {
    Text("← Назад")
  }

  internal val `lambda$_1134691362`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1134691362
    }

  private val f_lambda1134691362: @Composable RowScope.() -> Unit = {
    Text("Записать вес и замеры")
  }

  internal val `lambda$_2003691330`: @Composable () -> Unit
    get() {
      return f_lambda2003691330
    }

  private val f_lambda2003691330: @Composable () -> Unit = {
    Text("Рост, см")
  }

  internal val `lambda$1602093078`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1602093078
    }

  private val f_lambda1602093078: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val `lambda$_2119354006`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda2119354006
    }

  private val f_lambda2119354006: @Composable RowScope.() -> Unit = {
    Text("Изменить")
  }

  internal val `lambda$453516186`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda453516186
    }

  private val f_lambda453516186: @Composable RowScope.() -> Unit = {
    Text("Подключить весы")
  }

  internal val `lambda$1459127117`: @Composable RowScope.() -> Unit
    get() {
      return f_lambda1459127117
    }

  private val f_lambda1459127117: @Composable RowScope.() -> Unit = {
    Text("✕")
  }
}
