package com.example.myfirstapp

/** Загрузить фото к созданной записи. */
internal suspend fun uploadEntryPhoto(entry: Entry, bytes: ByteArray): Entry? =
    Api.uploadPhoto(entry.id, bytes)
