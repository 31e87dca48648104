/*
 * Handles reminder broadcasts: the water action records water without blocking, and the fire
 * action shows the slot's reminder, then schedules that slot again.
 */
package com.example.myfirstapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Reminders.ACTION_WATER -> {
                // goAsync keeps the broadcast alive until the callback calls finish.
                val pending = goAsync()
                Reminders.addWaterFromNotification(context) { pending.finish() }
            }
            Reminders.ACTION_FIRE -> intent.getStringExtra("slot")?.let { slot ->
                Reminders.show(context, slot)
                Reminders.scheduleSlot(context, slot)
            }
        }
    }
}
