/*
 * Suspend wrapper returning the Analyses produced by Api.giveConsent unchanged.
 */
package com.example.myfirstapp

suspend fun giveConsent(): Analyses = Api.giveConsent()
