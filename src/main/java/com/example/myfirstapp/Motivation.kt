/*
 * Builds Russian-language motivation text for a client's day and the Compose UI that shows it and
 * links the client to the master. dailyMessage reads a DayContext and returns the first matching
 * priority rule; if none matches, it picks from a pool of phrases using dativeOf, daysWord and kg
 * for wording. diaryStreak counts consecutive diary days from entry timestamps. HeroCard renders a
 * title, message and badges with a contact button, and ContactDialog turns a Studio's telegram and
 * phone into app links. StudioDialog loads the studio settings once, lets the master edit them,
 * and saves them through Api.
 */
package com.example.myfirstapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import com.example.myfirstapp.ui.theme.Gold
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/** Дательный падеж имени: «Татьяна» → «Татьяне». Имена вне типовых окончаний — «мастеру». */
fun dativeOf(name: String): String {
    // Suffix order matters: "ия" is checked before "я", so «Мария» becomes «Марии» rather than
    // «Марие». «Наталья» → «Наталье», «Анна» → «Анне». A blank name ends in nothing and falls
    // through to «мастеру».
    val n = name.trim()
    return when {
        n.endsWith("ия") -> n.dropLast(1) + "и"
        n.endsWith("ья") || n.endsWith("а") || n.endsWith("я") -> n.dropLast(1) + "е"
        else -> "мастеру"
    }
}

/**
 * Splits the trimmed name on runs of whitespace and keeps the first word, so «Анна Петрова» gives
 * «Анна». Blank input splits to a single empty string, which takeIf rejects, so the result is "".
 */
fun firstNameOf(name: String): String =
    name.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() } ?: ""

fun greeting(hour: Int, firstName: String): String {
    // Hours 0..4, and any value outside 0..23, fall to «Доброй ночи». For example, greeting(9,
    // "Анна") gives «Доброе утро, Анна!».
    val part = when (hour) {
        in 5..11 -> "Доброе утро"
        in 12..17 -> "Добрый день"
        in 18..23 -> "Добрый вечер"
        else -> "Доброй ночи"
    }
    // A blank first name drops the comma, giving just «Добрый день!».
    return if (firstName.isBlank()) "$part!" else "$part, $firstName!"
}

/**
 * Picks the Russian plural form of «день» from the last one and two digits of n.
 */
private fun daysWord(n: Int): String {
    val m10 = n % 10
    val m100 = n % 100
    return when {
        m10 == 1 && m100 != 11 -> "день"
        // Traces: 21 → m10 1, m100 21 → «день»; 11 → m100 11 → «дней»; 23 → «дня»; 13 → m100 13 →
        // «дней»; 5 → «дней».
        m10 in 2..4 && m100 !in 12..14 -> "дня"
        else -> "дней"
    }
}

private fun kg(v: Double): String {
    // Rounds to one decimal place: 2.46 → 24.6 → 25 → 2.5. A whole result such as 3.0 prints as
    // "3.0" and loses its ".0", giving "3".
    val r = Math.round(v * 10) / 10.0
    return r.toString().removeSuffix(".0")
}

/**
 * Одно сообщение дня для клиентки. Правила проверяются по приоритету сверху;
 * если ни одно не сработало, фраза выбирается из пула по дню года и часу.
 */
fun dailyMessage(c: DayContext): String {
    // m falls back to «Мастер» for display. d is built from the raw master, so a blank master
    // yields «мастеру» there.
    val m = c.master.ifBlank { "Мастер" }
    val d = dativeOf(c.master)

    // 1. Курс завершён — редкий, самый важный момент.
    if (c.total > 0 && c.remaining == 0) {
        // byGender receives c.male with the feminine form first and the masculine form second.
        // Each rule below returns at once, so only the first match is ever shown.
        return "Курс завершён — вы ${byGender(c.male, "большая", "большой")} молодец! " +
            "$m подскажет, как закрепить результат."
    }
    // 2. Перебор калорий за сегодня.
    if (c.overTarget > 0) {
        return "Сегодня вышло на ${c.overTarget} ккал больше ориентира. Бывает — завтра просто " +
            "вернёмся к плану. Если было трудно удержаться, напишите $d — она подскажет, " +
            "как сделать план сытнее."
    }
    // 3. План закрыт — поддержка, фото как закрепление.
    if (c.planDoneClean && !c.photosToday) {
        return "План дня отмечен — отлично! Сфотографируйте хотя бы одно блюдо: $d так " +
            "видно порции."
    }
    // Reached only when the plan is done and photos exist, because the previous rule already
    // returned for the no-photo case.
    if (c.planDoneClean) return "Весь план на сегодня выполнен — так держать! ✨"
    // 4. Днём и вечером ни одной записи.
    if (c.hour in 11..21 && c.entriesToday == 0) {
        return "Сфотографируйте, что ели сегодня, — это секунда, а $d так проще " +
            "подсказать вам точнее."
    }
    // 5. Завтрак.
    if (c.hour in 7..11 && !c.hadBreakfast) {
        return "Не забудьте позавтракать — с завтрака начинается ваша прекрасная форма."
    }
    // 6. Обед.
    if (c.hour in 12..15 && !c.hadLunch) {
        return "Пора пообедать: регулярное питание помогает телу спокойно отпускать лишнее."
    }
    // 7. Ужин.
    if (c.hour in 18..20 && !c.hadDinner) {
        return "Время ужина: лёгкий ужин и хороший сон — лучшая поддержка результата."
    }

    // Progress phrases are optional, but the time-of-day list below always adds at least one
    // phrase. The pool is therefore never empty, and the modulo below always has a nonzero
    // divisor.
    val pool = mutableListOf<String>()
    // Позитивные фразы по прогрессу.
    if (c.weightLost != null && c.weightLost >= 0.5) {
        pool += "Уже −${kg(c.weightLost)} кг с начала курса! Тело отвечает на вашу заботу " +
            "— продолжаем."
    }
    if (c.streak >= 3) {
        pool += "Вы ведёте дневник ${c.streak} ${daysWord(c.streak)} подряд — из таких дней и " +
            "складывается результат."
    }
    if (c.remaining == 1) {
        pool += "Остался последний сеанс курса. $m подскажет, как закрепить результат."
    }
    if (!c.photosToday && c.entriesToday > 0) {
        pool += "Сфотографируйте следующий приём пищи — $m посмотрит порции и подскажет, " +
            "что можно сделать ещё лучше."
    }
    // Тёплый совет по времени суток.
    pool += when (c.hour) {
        in 5..11 -> listOf(
            "Стакан тёплой воды утром — и тело просыпается мягче.",
            "Каждый день — маленький шаг к фигуре, о которой вы мечтаете."
        )
        in 12..17 -> listOf(
            "Вода — лучший помощник после LPG-массажа. Пейте понемногу в течение дня.",
            "Захочется перекусить — выберите что-то из плана: кефир, творог или фрукт.",
            "Небольшая прогулка после обеда помогает телу и настроению."
        )
        in 18..23 -> listOf(
            "Спасибо, что сегодня заботились о себе. Завтра продолжим.",
            "Отметьте, как прошёл день, — так $d проще вам помочь.",
            "За 2–3 часа до сна лучше уже не есть — так сон глубже, а утро легче."
        )
        else -> listOf("Уже поздно — берегите сон, он тоже работает на вашу форму.")
    }
    // Выбор зависит от дня года и часа.
    val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    // Index example: day 100, hour 14, with weight and streak phrases plus three afternoon tips,
    // the pool size is 5. (100 + 14) % 5 = 4, which picks the last afternoon tip. The choice stays
    // fixed within an hour and changes as the hour or day moves. The day comes from the device
    // clock, not from c.
    return pool[(day + c.hour) % pool.size]
}

/** Серия: сколько дней подряд есть хоть одна запись; день без записи серию не обрывает,
 *  пока идёт сегодняшний. */
fun diaryStreak(entries: List<Entry>): Int {
    // Matching against fmt below works only when dayOf yields strings in the same "dd.MM.yyyy"
    // form. The set removes duplicate days.
    val days = entries.map { e -> dayOf(e.createdAt) }.toSet()
    val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    val cal = Calendar.getInstance()
    // If today has no entry yet, counting starts from yesterday, so an unfinished today does not
    // break the streak. Entries for yesterday and the day before give 2; adding one today gives 3.
    if (fmt.format(cal.time) !in days) cal.add(Calendar.DAY_OF_YEAR, -1)
    var run = 0
    // Walks backward one calendar day at a time until the first day with no entry. An empty list
    // returns 0.
    while (fmt.format(cal.time) in days) {
        run++
        cal.add(Calendar.DAY_OF_YEAR, -1)
    }
    return run
}

// ── Карточка-герой: «ведёт мастер X», заголовок, сообщение и бейджи. ──

@Composable
fun HeroCard(
    title: String,
    message: String,
    studio: Studio,
    badges: List<String>,
    onContact: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Uses the primary color for the card and onPrimary for its content, so the text and badges
    // contrast with the card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = scheme.primary, contentColor = scheme.onPrimary),
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            // Брендинг: цветок приложения и «Вас ведёт мастер X».
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative and has a null contentDescription. It is tinted Gold to
                // match the master line beside it.
                androidx.compose.foundation.Image(
                    painter = painterResource(R.drawable.ic_lotus),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Gold),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Вас ведёт мастер ${studio.masterName}",
                    color = Gold,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(title, fontSize = 24.sp, fontFamily = DisplayFont)
            Spacer(Modifier.height(6.dp))
            Text(message, fontSize = 16.sp)
            // The spacer sits inside the check, so an empty badge list leaves no gap above the
            // contact button.
            if (badges.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // The row scrolls horizontally, so many badges stay on one line instead of
                // squeezing together.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    badges.forEach { b ->
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = scheme.onPrimary.copy(alpha = 0.12f),
                            contentColor = scheme.onPrimary,
                        ) {
                            Text(b, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 13.sp)
                        }
                    }
                }
            }
            // Тихий путь к мастеру — кнопка «Написать».
            Spacer(Modifier.height(4.dp))
            // Zero content padding lines the button label up with the text column above it.
            TextButton(onClick = onContact, contentPadding = PaddingValues(0.dp)) {
                Text(contactButtonText(studio.masterName), color = Gold, fontSize = 15.sp)
            }
        }
    }
}

/** Подпись кнопки связи: «💬 Написать» + имя в дательном падеже. */
fun contactButtonText(name: String): String = "💬 Написать ${dativeOf(name)}"

val PairPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)


// ── Подписи кнопок — в одну строку, с многоточием при нехватке места. ──

@Composable
fun BtnText(text: String) {
    // softWrap off plus maxLines 1 keeps the label on one line and cuts the overflow with an
    // ellipsis.
    Text(
        text,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}


// ── «Почему?» — короткое пояснение, откуда взялся совет. ──

@Composable
fun WhyHint(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the top padding is appended after it.
    Text(
        text = text,
        modifier = modifier.padding(top = 4.dp),
        fontSize = 12.sp,
        fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}


// ── Связь с мастером: мессенджеры и звонок по контактам из настроек студии. ──

private fun open(context: Context, uri: String): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity. Only
    // ActivityNotFoundException turns into false; any other exception propagates.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: ActivityNotFoundException) {
    false
}

@Composable
fun ContactDialog(studio: Studio, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keeps only digits, so "+7 (900) 123-45-67" becomes "79001234567". That is why "+" is
    // re-added in the t.me and tel: links.
    val phone = studio.phone.filter { it.isDigit() }

    // The dialog closes after every attempt; a failed launch also shows a toast.
    fun go(uri: String) {
        if (!open(context, uri)) {
            Toast.makeText(context, "Не нашлось приложения для этого способа", Toast.LENGTH_SHORT).show()
        }
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("${studio.masterName} на связи", fontFamily = DisplayFont) },
        text = {
            Column {
                Text(
                    "Пишите, если есть вопрос, сомнение или просто хочется " +
                        "поделиться успехом.",
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                // A Telegram username takes precedence, and the phone link is used only without
                // one. With neither a username nor a phone, only the text and the Закрыть button
                // remain.
                if (studio.telegram.isNotBlank()) {
                    Button(
                        onClick = { go("https://t.me/${studio.telegram}") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        BtnText("Написать в Телеграм")
                    }
                } else if (phone.isNotEmpty()) {
                    Button(
                        // Без username — ссылка по номеру телефона.
                        onClick = { go("https://t.me/+${phone}") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        BtnText("Написать в Телеграм")
                    }
                }
                // WhatsApp and the call button both need digits, so they appear together or not at
                // all.
                if (phone.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { go("https://wa.me/$phone") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        BtnText("Написать в WhatsApp")
                    }
                    TextButton(
                        onClick = { go("tel:+$phone") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        BtnText("Позвонить")
                    }
                }
            }
        },
    )
}

// ── Настройки студии: имя мастера, телефон для мессенджеров, telegram @username.
//    Сохранение доступно после загрузки текущих данных и при непустом имени. ──

@Composable
fun StudioDialog(onDismiss: () -> Unit, onLogout: () -> Unit) {
    // The save request runs in this scope, so it is tied to the dialog's lifetime.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var telegram by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key makes the load run once when the dialog enters composition. Fields are filled
    // only if safe returns a value, but loaded becomes true either way, so Save can enable even
    // after a failed load.
    LaunchedEffect(Unit) {
        safe(onLogout, { error = it }) { Api.studio() }?.let {
            name = it.masterName; phone = it.phone; telegram = it.telegram
        }
        loaded = true
    }

    // Back presses and taps outside the dialog are ignored while a save is in progress.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = loaded && !saving && name.isNotBlank(),
                onClick = {
                    scope.launch {
                        // Setting saving first disables both buttons and the dismiss path;
                        // clearing error hides the previous message.
                        saving = true; error = null
                        // A non-null result shows a toast and closes the dialog. saving is reset
                        // afterward whatever the outcome, which re-enables the buttons after a
                        // failure.
                        safe(onLogout, { error = it }) { Api.saveStudio(Studio(name, phone, telegram)) }
                            ?.let { Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show(); onDismiss() }
                        saving = false
                    }
                },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Настройки студии", fontFamily = DisplayFont) },
        text = {
            Column {
                Text(
                    "Так вас видят клиентки: имя в приветствии и подписи, контакты " +
                        "— в кнопке «Написать».",
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(40) },
                    label = { Text("Имя мастера") }, singleLine = true,
                )
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it.take(20) },
                    label = { Text("Телефон") }, singleLine = true,
                )
                OutlinedTextField(
                    value = telegram, onValueChange = { telegram = it.take(40) },
                    label = { Text("Telegram @username") },
                    supportingText = { Text("Необязательно") },
                    singleLine = true,
                )
                // Shows the error from the last load or save, passed in through safe's callback.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
