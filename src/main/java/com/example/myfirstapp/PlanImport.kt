/*
 * Carries ok and applied flags, item and day counts, and error strings.
 */
package com.example.myfirstapp

data class PlanImport(
    val ok: Boolean, val applied: Boolean, val itemCount: Int,
    val days: Int, val errors: List<String>
)
