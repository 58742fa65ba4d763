/*
 * Keeps a tracking service running by re-arming alarms whenever a system event or its own alarm
 * arrives. onReceive accepts four actions and sends each to setNextWake. setNextWake sets an alarm
 * for the next 20-minute boundary, starts TrackingService if it is not reported running, then
 * calls setServiceRunAlarm to set a second alarm two hours ahead. Both alarms broadcast
 * ACTION_SLEEP_CONTROL back to this receiver, so each firing schedules the next one.
 */
package com.lormenix.smartdiaper_user

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import java.util.Calendar

class AppReceiver : BroadcastReceiver() {
    private val TAG = javaClass.simpleName

    companion object {
        /**
         * The same string is used for the alarms' broadcast intents and is matched in onReceive.
         */
        val ACTION_SLEEP_CONTROL = "com.lormenix.smartdiaper_user.receiver.SleepControl"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a null action returns silently.
        if (intent == null) { return }
        try {
            val action = intent.action ?: return
            Log.e(TAG, "onReceive = $action")
            when (action) {
                // All four actions are handled the same way, and any other action is ignored.
                AppReceiver.ACTION_SLEEP_CONTROL, Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED -> {
                    setNextWake(context)
                }
                else -> {}
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed so the receiver does not crash.
            Log.e(TAG, "onReceive failed", e)
        }
    }

    private fun setNextWake(context: Context) {
        Log.e(TAG, "setNextWake")
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Example: at 10:35 the minute is 35, so the alarm is 10:40:00; at 10:50 it is 11:00:00;
        // at 23:50 adding an hour rolls over to 00:00 the next day.
        val minute = calendar.get(Calendar.MINUTE)
        if (minute < 20) {
            calendar.set(Calendar.MINUTE, 20)
        } else if (minute < 40) {
            calendar.set(Calendar.MINUTE, 40)
        } else {
            calendar.add(Calendar.HOUR, 1)
            calendar.set(Calendar.MINUTE, 0)
        }
        val broadcastIntent = Intent(ACTION_SLEEP_CONTROL)
        // Request codes 10102 and 10000 keep the two alarms as separate PendingIntents, and cancel
        // drops any earlier alarm with the same code.
        val pendingIntent = PendingIntent.getBroadcast(context, 10102, broadcastIntent, 0)
        val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire during Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        }
        if (!TrackingService.isServiceRunning(context)) {// 백그라운드에서 돌고 있지 않는 경우
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a service started from the background must use
                // startForegroundService.
                context.startForegroundService(Intent(context, TrackingService::class.java))
            } else {
                context.startService(Intent(context, TrackingService::class.java))
            }
        }
        setServiceRunAlarm(context)
    }

    private fun setServiceRunAlarm(context: Context) {
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours from now and fits in an Int.
        val triggerAtMillis = System.currentTimeMillis() + 2 * 60 * 60 * 1000
        val broadcastIntent = Intent(ACTION_SLEEP_CONTROL)
        val pendingIntent = PendingIntent.getBroadcast(context, 10000, broadcastIntent, 0)
        val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent)
        }
    }

}
