/*
 * Suspend wrapper sending the iso string and parsed values to Api.saveAnalyses.
 */
package com.example.myfirstapp

suspend fun saveAnalyses(iso: String, parsed: Map<String, Double>): Analyses =
    Api.saveAnalyses(iso, parsed)
