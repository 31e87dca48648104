/*
 * Sends one blocking HTTP request to Api.baseUrl plus path, with a JSON body, raw JPEG bytes or no
 * body, and returns the response bytes on a 2xx status. Other statuses become ApiException with
 * that status, and I/O failures, timeouts included, become status 0.
 */
package com.example.myfirstapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Блокирующий запрос к API. raw — сырое JPEG-тело.
 * При не-2xx бросает ApiException, при ошибке сети — ApiException(0).
 */
internal fun sendRequest(
    path: String,
    method: String,
    timeoutMs: Int,
    tokenOverride: String?,
    json: JSONObject?,
    raw: ByteArray?,
): ByteArray {
    val conn = (URL(Api.baseUrl + path).openConnection() as HttpURLConnection)
    try {
        conn.requestMethod = method
        conn.connectTimeout = 8_000
        // Only reading uses the caller's timeout; connecting always gets 8 seconds.
        conn.readTimeout = timeoutMs
        tokenOverride?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        // If both json and raw are given, json wins and raw is ignored.
        val body = json?.toString()?.toByteArray(Charsets.UTF_8) ?: raw
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", if (json != null) "application/json; charset=utf-8" else "image/jpeg")
            // The length is the UTF-8 byte count, not the character count.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // An empty or absent error stream yields an empty array.
        val resp = stream?.use { it.readBytes() } ?: ByteArray(0)
        if (code !in 200..299) {
            // A body that is not JSON or lacks "error" falls back, for example to "Ошибка сервера
            // (503)".
            val msg = try { JSONObject(String(resp, Charsets.UTF_8)).getString("error") } catch (e: Exception) { "Ошибка сервера ($code)" }
            throw ApiException(code, msg)
        }
        return resp
    } catch (e: IOException) {
        throw ApiException(0, "Нет связи с сервером")
    } finally {
        // Runs on every path, including the ApiException thrown above.
        conn.disconnect()
    }
}
