/*
 * Bundles an optional height in centimetres with a list of body records.
 */
package com.example.myfirstapp

/**
 * Equality and copy cover both fields; heightCm may be null.
 */
data class Progress(
    val heightCm: Double?,
    val records: List<BodyRecord>
)
