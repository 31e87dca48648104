package com.example.myfirstapp

/** Определение одного показателя: ключ, название, единица измерения. */
data class AnalysisDef(val key: String, val name: String, val unit: String)
