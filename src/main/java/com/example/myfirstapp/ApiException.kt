package com.example.myfirstapp

/** Ошибка API/сети; status == 0 — нет связи. */
class ApiException(val status: Int, message: String) : Exception(message)
