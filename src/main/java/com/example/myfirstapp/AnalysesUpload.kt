/*
 * Uploads the raw bytes of an analysis photo by delegating to Api.uploadAnalysisPhoto.
 */
package com.example.myfirstapp

internal suspend fun analysesUpload(bytes: ByteArray) = Api.uploadAnalysisPhoto(bytes)
