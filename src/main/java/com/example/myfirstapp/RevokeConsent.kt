/*
 * Suspend wrapper returning the Analyses that Api.revokeConsent yields, unchanged.
 */
package com.example.myfirstapp

suspend fun revokeConsent(): Analyses = Api.revokeConsent()
