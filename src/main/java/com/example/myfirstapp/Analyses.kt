package com.example.myfirstapp

/** Анализы пациента. */
data class Analyses(
    val consent: Boolean,
    val items: List<AnalysisItem>,
    val photos: List<Int> = emptyList(),
    /** Заявленные пациентом показатели; пусто = не заявлял, показываем всё. */
    val requested: List<String> = emptyList(),
) {
    /** Показатели для показа: заявленные пациентом либо все, если не заявлял. */
    val shown: List<AnalysisItem>
        get() = if (requested.isEmpty()) items else items.filter { it.requested }
}
