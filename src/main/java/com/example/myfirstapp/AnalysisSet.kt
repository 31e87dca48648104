package com.example.myfirstapp

/** Набор показателей по ключам с описанием. */
data class AnalysisSet(
    val key: String,
    val name: String,
    val keys: List<String>,
    val about: String = "",
)
