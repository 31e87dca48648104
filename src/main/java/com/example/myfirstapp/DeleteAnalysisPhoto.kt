/*
 * Suspend wrapper that forwards id to Api.deleteAnalysisPhoto, returning its Analyses.
 */
package com.example.myfirstapp

suspend fun deleteAnalysisPhoto(id: Int): Analyses = Api.deleteAnalysisPhoto(id)
