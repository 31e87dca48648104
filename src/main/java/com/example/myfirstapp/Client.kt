/*
 * Holds a client's session counts, consent flags and gender; male is true only when gender is
 * exactly "m".
 */
package com.example.myfirstapp

data class Client(
    val id: Int,
    val name: String,
    val total: Int,
    val used: Int,
    val remaining: Int,
    val lastVisit: String?,
    val codeUsed: Boolean,
    val nutritionEnabled: Boolean = false,
    val healthConsent: Boolean = false,
    val gender: String = "f",                 // 'm' / 'f'
) { val male get() = gender == "m" }
