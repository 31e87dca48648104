package com.example.myfirstapp

/** Один показатель со значением пациента и датой взятия. */
data class AnalysisItem(
    val key: String,
    val name: String,
    val unit: String,
    val value: Double?,
    val takenOn: String?,
    /** Заявлен пациентом. */
    val requested: Boolean = false,
)
