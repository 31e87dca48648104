package com.example.myfirstapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// TEMPORARY skeletons: each is replaced by its real file.
@Composable fun LoginScreen(server: String, onLogin: (role: String, token: String, server: String) -> Unit) { TODO() }
@Composable fun MasterHome(onLogout: () -> Unit) { TODO() }
@Composable fun ClientPlanScreen(onBack: () -> Unit, onLogout: () -> Unit, male: Boolean) { TODO() }
@Composable fun PlanItemDialog(item: PlanItem, onDismiss: () -> Unit) { TODO() }
@Composable fun AnalysesScreen(onBack: () -> Unit, onLogout: () -> Unit) { TODO() }
fun applyAnalyses(data: MutableState<Analyses?>, values: MutableState<Map<String, String>>, date: MutableState<String>, showManual: MutableState<Boolean>, r: Analyses) { TODO() }
@Composable fun PreferencesScreen(onBack: () -> Unit, onLogout: () -> Unit) { TODO() }
@Composable fun ProgressScreen(title: String, base: String, own: Boolean, onBack: () -> Unit, onLogout: () -> Unit) { TODO() }
@Composable fun ProgressCard(progress: Progress?, onWeight: () -> Unit, onProgress: () -> Unit) { TODO() }
@Composable fun BodyEntryDialog(progress: Progress?, onDismiss: () -> Unit, onSave: suspend (Double?, Map<String, Double>) -> String?, onSaveHeight: suspend (Double) -> String?) { TODO() }
suspend fun syncScales(context: android.content.Context, onLogout: () -> Unit, syncing: MutableState<Boolean>, error: MutableState<in String>, progress: MutableState<out Progress?>, heightText: MutableState<String>, silent: Boolean) { TODO() }
fun fmt(h: Double?): String = TODO()
@Composable fun AddEntryDialog(kind: String, onDismiss: () -> Unit, onSaved: () -> Unit, onLogout: () -> Unit) { TODO() }
val BARCODE = Regex("\\d{8,14}")
