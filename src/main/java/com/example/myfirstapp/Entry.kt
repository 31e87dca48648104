package com.example.myfirstapp

// ─────────────────────────────── data ──────────────────────────────────────

data class Entry(
    val id: Int, val kind: String, val text: String,
    val volumeMl: Int?, val nutrition: Nutrition?, val hasPhoto: Boolean, val createdAt: String,
    val planItemId: Int? = null,
)
