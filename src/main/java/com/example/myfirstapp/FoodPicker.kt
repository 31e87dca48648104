package com.example.myfirstapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

val BARCODE = Regex("\\d{8,14}")

/** The food's nutrition for [amount] of its unit: per portion, scaled by amount / portion (no amount: one portion). */
fun portionNutrition(food: Food, amount: Double?): Nutrition = food.nutrition * ((amount ?: food.portion) / food.portion)

internal fun amountText(d: Double) = round1(d).toString().removeSuffix(".0")

/** Chooses a food: the studio's foods by group, a shop product by name or barcode, or the user's own foods. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FoodPicker(picked: MutableState<Food?>, amount: Double?, onLogout: () -> Unit, onPick: (Food) -> Unit) {
    val scope = rememberCoroutineScope()
    picked.value?.let { food ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(food.title, fontWeight = FontWeight.SemiBold)
                Text(formatNutrition(portionNutrition(food, amount)), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            OutlinedButton(onClick = { picked.value = null }, content = Labels.chooseAnother)
        }
        return
    }
    var tab by remember { mutableStateOf("groups") }
    var groups by remember { mutableStateOf<List<Option>>(emptyList()) }
    var group by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Food>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    var addingFood by remember { mutableStateOf(false) }
    val onError: (String) -> Unit = { message.value = it }

    fun load() = scope.launch {
        if (tab == "shop") { if (query.isNotBlank()) shopSearch(query.trim(), onLogout, busy, message, results) }
        else {
            message.value = null
            results.value = safe(onLogout, onError) { if (tab == "mine") Api.myFoods() else searchFoodsRequest(query.trim(), group) }
        }
    }
    LaunchedEffect(Unit) { groups = safe(onLogout, onError) { loadCatalog() }?.foodGroups ?: emptyList() }
    LaunchedEffect(tab, group) {
        results.value = null
        message.value = null
        if (tab == "mine" || (tab == "groups" && group != "")) load()
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("groups" to "Группы", "shop" to "Магазин", "mine" to "Мои").forEach { (key, label) ->
                FilterChip(selected = tab == key, onClick = { tab = key }, label = { Text(label) })
            }
        }
        if (tab != "mine") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    query, { query = it }, modifier = Modifier.weight(1f), singleLine = true,
                    label = { Text(if (tab == "shop") "Название или штрих-код" else "Название") },
                )
                TextButton(onClick = { load() }) { Text("Найти") }
            }
        }
        if (tab == "groups") FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            groups.forEach { g -> FilterChip(selected = group == g.key, onClick = { group = if (group == g.key) "" else g.key }, label = { Text(g.name) }) }
        }
        if (tab == "mine") TextButton(onClick = { addingFood = true }) { Text("+ Свой продукт") }
        if (busy.value) Text("Ищем…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        results.value?.let { list ->
            if (list.isEmpty()) Text("Ничего не найдено", color = MaterialTheme.colorScheme.onSurfaceVariant)
            list.forEach { food ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f).clickable { picked.value = food; onPick(food) }.padding(vertical = 4.dp)) {
                        Text(food.title)
                        Text("${amountText(food.portion)} ${food.unit}: ${formatNutrition(food.nutrition)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    if (tab == "mine") TextButton(onClick = {
                        scope.launch { if (safe(onLogout, onError) { Api.deleteFood(food.id ?: return@safe null) } != null) load() }
                    }, content = Labels.remove)
                }
            }
        }
    }
    if (addingFood) AddFoodDialog(groups, onLogout, { addingFood = false }) { food ->
        addingFood = false
        picked.value = food
        onPick(food)
    }
}

/** A new food of the user's own: name, cafe, group, portion and its nutrition. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddFoodDialog(groups: List<Option>, onLogout: () -> Unit, onDismiss: () -> Unit, onCreated: (Food) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val cafe = remember { mutableStateOf("") }
    val protein = remember { mutableStateOf("") }
    val fat = remember { mutableStateOf("") }
    val carbs = remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var portion by remember { mutableStateOf("") }
    var kcal by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                scope.launch {
                    addFoodDialogSave(onLogout, onCreated, busy, error, category, portion.toDoubleOrNull(), kcal.toDoubleOrNull(), name, cafe, protein, fat, carbs)
                }
            }, content = Labels.add)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancelAdd) },
        title = { Text("Свой продукт") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(cafe.value, { cafe.value = it }, label = { Text("Кафе (необязательно)") }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    groups.forEach { g -> FilterChip(selected = category == g.key, onClick = { category = g.key }, label = { Text(g.name) }) }
                }
                OutlinedTextField(portion, { portion = it }, label = { Text("Порция, г") }, singleLine = true)
                OutlinedTextField(kcal, { kcal = it }, label = { Text("Ккал на порцию") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(protein to "Белки", fat to "Жиры", carbs to "Углеводы").forEach { (state, label) ->
                        OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
