/*
 * Suspend wrapper returning the Analyses fetched by Api.myAnalyses unchanged.
 */
package com.example.myfirstapp

suspend fun loadAnalyses(): Analyses = Api.myAnalyses()
