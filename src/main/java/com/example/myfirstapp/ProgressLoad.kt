package com.example.myfirstapp

// Завантажити прогрес із сервера
internal suspend fun progressLoad(base: String): Progress = Api.progress(base)
