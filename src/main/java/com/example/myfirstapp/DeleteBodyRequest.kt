package com.example.myfirstapp

// Видалити запис на сервері
internal suspend fun deleteBodyRequest(base: String, r: BodyRecord): Progress = Api.deleteBody(base, r.id)
