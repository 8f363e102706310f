/*
 * Handles alarm broadcasts. A chime broadcast starts the ring service to speak the time, unless
 * the service is already ringing. An alarm broadcast parses the alarm JSON, updates the stored
 * state, and then starts the ring service with that JSON. Every broadcast ends by rescheduling.
 */
package tw.drarinia.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONObject

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            Scheduler.ACT_CHIME -> {
                // 報時：若此刻正在響鈴就略過
                if (!RingService.ringing) {
                    c.startForegroundService(Intent(c, RingService::class.java).setAction("tw.drarinia.clock.DOCHIME"))
                }
            }
            Scheduler.ACT_ALARM -> {
                val json = i.getStringExtra("json")
                // A missing or malformed extra yields null, so nothing rings, but the reschedule
                // below still runs.
                val a = json?.let { try { JSONObject(it) } catch (e: Exception) { null } }
                if (a != null) {
                    val snz = i.getBooleanExtra("snz", false)
                    // A snooze entry is removed by its trigger time. A one-off alarm, for which
                    // Scheduler.daysOf returns null, is switched off in storage.
                    if (snz) ClockStore.removeSnooze(c, i.getLongExtra("at", 0))
                    else if (Scheduler.daysOf(a) == null) ClockStore.setAlarmOff(c, a.optString("id"))
                    c.startForegroundService(Intent(c, RingService::class.java)
                        .setAction("tw.drarinia.clock.RING").putExtra("json", json))
                }
            }
        }
        // 永遠把下一次的排程補上
        Scheduler.reschedule(c)
    }
}
