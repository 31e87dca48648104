/*
 * Reads weigh-ins from Health Connect and sends new ones to the server. syncIfConnected checks
 * that the SDK is available and that read permission is granted. It then reads the last 60 days as
 * one weight per local date and keeps only dates that are new or changed. Those dates go to
 * Api.importScale. A failed check, read or import returns null instead of throwing.
 */
package com.example.myfirstapp

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

import kotlin.math.abs

object Scales {
    val PERMISSIONS: Set<String> = setOf(HealthPermission.getReadPermission(WeightRecord::class))

    fun available(context: Context) =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    suspend fun hasPermission(context: Context): Boolean = try {
        HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
            .containsAll(PERMISSIONS)
    } catch (e: Exception) {
        // Any exception, such as a client that cannot be created, counts as not granted.
        false
    }

    /** Все взвешивания за период, последнее за день → "yyyy-MM-dd" to вес(кг). */
    suspend fun readWeights(context: Context, days: Long = 120): List<Pair<String, Double>> {
        val client = HealthConnectClient.getOrCreate(context)
        val since = Instant.now().minus(Duration.ofDays(days))
        val records = client.readRecords(
            ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.after(since))
        ).records
        val perDay = LinkedHashMap<String, Double>()
        // Sorting by time lets later weigh-ins overwrite earlier ones on the same date, so each
        // date keeps its last reading.
        for (r in records.sortedBy { it.time }) {
            // A record without its own offset uses the device zone's offset at that instant.
            val offset = r.zoneOffset ?: ZoneId.systemDefault().rules.getOffset(r.time)
            perDay[r.time.atOffset(offset).toLocalDate().toString()] = r.weight.inKilograms
        }
        return perDay.toList()
    }

    /** Подтянуть новые/изменённые взвешивания в прогресс. Вернёт Progress, если что-то импортировано. */
    suspend fun syncIfConnected(context: Context, current: Progress): Progress? {
        if (!available(context) || !hasPermission(context)) return null
        val have = current.records.associate { it.date to it.weightKg }
        val importable = try {
            // Keeps dates not stored yet or differing by at least 0.05 kg: stored 80.00 versus
            // 80.04 is skipped, 80.05 is imported.
            readWeights(context, days = 60)
                .filter { (d, w) -> have[d]?.let { abs(it - w) >= 0.05 } ?: true }
        } catch (e: Exception) {
            return null
        }
        if (importable.isEmpty()) return null
        return try {
            Api.importScale(importable)
        } catch (e: ApiException) {
            null
        }
    }
}
