package com.example.myfirstapp

// Надіслати зріст на сервер
internal suspend fun setHeightRequest(base: String, h: Double?): Progress = Api.setHeight(base, h)
