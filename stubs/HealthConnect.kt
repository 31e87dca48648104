// Stand-in for the phone's Health Connect (stubs/, not part of the app). connect-client 1.1.0 on API 34+ talks to the
// framework's HealthConnectManager ("healthconnect" system service); Robolectric has no such service. install() registers
// one, this shadow answers its readRecords with the weights a test put in, and answerPermissions() answers the app's
// permission request as the user would (granted permissions are what the client reads back from the package manager).
// Tests that use it: @Config(shadows = [HealthConnect::class]) and HealthConnect.install() before launching the app.
package stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsResponse
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import android.os.OutcomeReceiver
import android.os.Process
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import java.time.Instant
import java.util.concurrent.Executor

@Implements(value = HealthConnectManager::class, minSdk = 34)
class HealthConnect {
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        @Suppress("UNCHECKED_CAST")
        val records = weights.map { (at, kg) ->
            WeightRecord.Builder(Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName("com.scales").build()).build(),
                at, Mass.fromGrams(kg * 1000)).build() as T
        }
        executor.execute { callback.onResult(ReadRecordsResponse(records, -1)) }
    }

    companion object {
        /** Weighings the scales put into Health Connect: time to kilograms. */
        val weights = mutableListOf<Pair<Instant, Double>>()

        fun install() {
            weights.clear()
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
        }

        /** Grants [permissions] (by default the weight one) as if the user had allowed them earlier. */
        fun grant(activity: Activity, vararg permissions: String = arrayOf("android.permission.health.READ_WEIGHT")) = permissions.forEach {
            shadowOf(activity.application).grantPermissions(it)
            activity.packageManager.grantRuntimePermission(activity.packageName, it, Process.myUserHandle())
        }

        /** The user's answer to the app's newest permission request. */
        fun answerPermissions(activity: Activity, grant: Boolean) {
            val asked = shadowOf(activity).lastRequestedPermission ?: error("no permission was asked")
            if (grant) grant(activity, *asked.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        }
    }
}
