/*
 * Preference fields; cooking, meals, updatedAt and birthYear may be null, and birthYear defaults
 * to null.
 */
package com.example.myfirstapp

data class Preferences(
    val excluded: List<String>, val allergies: String, val cooking: String?,
    val meals: Int?, val notes: String, val updatedAt: String?,
    val birthYear: Int? = null
)
