/*
 * Finds the next alarm and the next chime from stored settings and registers each with
 * AlarmManager, keeping one pending broadcast per kind. reschedule runs scheduleAlarm and then
 * scheduleChime. Each of these cancels its own PendingIntent first (request code 1 for alarms, 3
 * for chimes), so calling reschedule again replaces the registration instead of adding another.
 * The alarm is the earliest future time among enabled alarms and pending snoozes. The chime time
 * comes from a minute-by-minute scan over frequency, weekdays and a time window.
 */
package tw.drarinia.clock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/** 所有排程都在這裡：精準鬧鈴(setAlarmClock) + 定點報時(exact/allowWhileIdle)。
 *  每次 reschedule 都永遠只掛「下一個」。 */
object Scheduler {

    const val ACT_ALARM = "tw.drarinia.clock.ALARM"
    const val ACT_CHIME = "tw.drarinia.clock.CHIME"

    private fun am(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Extras take no part in PendingIntent matching, so the same action and code find the existing
     * entry. This lets cancel work with an extras-free copy and lets FLAG_UPDATE_CURRENT replace
     * the old extras.
     */
    private fun pi(c: Context, action: String, code: Int, extras: (Intent) -> Unit = {}) =
        PendingIntent.getBroadcast(
            c, code, Intent(c, AlarmReceiver::class.java).setAction(action).apply(extras),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun reschedule(c: Context) { scheduleAlarm(c); scheduleChime(c) }

    // ---------- 鬧鈴 ----------
    /** 下一個觸發時間（>now）。days: BooleanArray(7) 週日→週六；null=每天。 */
    fun nextTime(time: String, days: BooleanArray?, now: Long): Long {
        // Returns -1 when time has no numeric hour and minute parts; callers treat any
        // non-positive result as no occurrence.
        val hh = time.split(":").getOrNull(0)?.toIntOrNull() ?: return -1L
        val mm = time.split(":").getOrNull(1)?.toIntOrNull() ?: return -1L
        // Checks today and the next seven days, so a weekday whose time has already passed today
        // is still found a week later. Example: now Monday 09:00, time "08:30", only Monday on.
        // d=0 is not after now, d=1..6 are the wrong weekdays, and d=7 gives next Monday 08:30.
        for (d in 0..7) {
            val c = Calendar.getInstance().apply {
                timeInMillis = now; add(Calendar.DAY_OF_YEAR, d)
                set(Calendar.HOUR_OF_DAY, hh); set(Calendar.MINUTE, mm)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            if (c.timeInMillis <= now) continue
            if (days == null || days[c.get(Calendar.DAY_OF_WEEK) - 1]) return c.timeInMillis
        }
        return -1L
    }

    /**
     * Accepts 0/1 numbers or booleans and reads at most seven entries. A missing array, or one
     * with no day on, returns null, which nextTime treats as every day.
     */
    fun daysOf(a: JSONObject): BooleanArray? {
        val arr = a.optJSONArray("days") ?: return null
        val b = BooleanArray(7); var any = false
        for (i in 0 until minOf(7, arr.length())) {
            val v = arr.optInt(i, 0) != 0 || arr.optBoolean(i, false)
            b[i] = v; if (v) any = true
        }
        return if (any) b else null
    }

    private fun scheduleAlarm(c: Context) {
        val now = System.currentTimeMillis()
        var best = Long.MAX_VALUE; var bestJson: String? = null; var bestSnooze = false

        // 一般鬧鈴
        val list = ClockStore.alarms(c)
        for (i in 0 until list.length()) {
            val a = list.optJSONObject(i) ?: continue
            if (!a.optBoolean("on", false)) continue
            val t = nextTime(a.optString("time", ""), daysOf(a), now)
            // The range 1..best-1 drops the -1 result and keeps only strictly earlier times.
            if (t in 1L..(best - 1)) { best = t; bestJson = a.toString(); bestSnooze = false }
        }
        // 稍後再響
        val sn = ClockStore.snoozes(c)
        for (i in 0 until sn.length()) {
            val o = sn.optJSONObject(i) ?: continue
            val at = o.optLong("at"); val a = o.optJSONObject("alarm") ?: continue
            // A snooze must be in the future and strictly earlier, so on a tie the regular alarm
            // wins. A missing "at" reads as 0 and is skipped.
            if (at > now && at < best) { best = at; bestJson = a.toString(); bestSnooze = true }
        }

        val m = am(c)
        // The cancel runs before the early return, so no stale alarm stays registered when nothing
        // qualifies.
        m.cancel(pi(c, ACT_ALARM, 1))
        bestJson ?: return
        val pending = pi(c, ACT_ALARM, 1) {
            it.putExtra("json", bestJson); it.putExtra("snz", bestSnooze); it.putExtra("at", best)
        }
        val show = PendingIntent.getActivity(
            c, 2, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        m.setAlarmClock(AlarmManager.AlarmClockInfo(best, show), pending)
    }

    // ---------- 報時 ----------
    fun nextChime(cfg: JSONObject, now: Long): Long {
        // freq is the minute step; "off", non-numeric or non-positive values mean no chime.
        val freq = cfg.optString("freq", "60")
        if (freq == "off") return -1L
        val every = freq.toIntOrNull() ?: return -1L
        if (every <= 0) return -1L
        val days = cfg.optJSONArray("days")           // 不存在 = 每天
        val all = cfg.optBoolean("all", false)
        val from = cfg.optString("from", "08:00"); val to = cfg.optString("to", "22:00")
        val c = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        c.add(Calendar.MINUTE, 1)   // 從下一分鐘開始找
        // Scans at most eight days of minutes, starting one minute after now, so the current
        // minute is never returned.
        repeat(60 * 24 * 8) {
            val m = c.get(Calendar.MINUTE)
            // Matches on the minute within the hour, not on elapsed time: every=45 chimes at :00
            // and :45, and every=60 chimes only at :00.
            if (m % every == 0) {
                val dow = c.get(Calendar.DAY_OF_WEEK) - 1   // 0=日
                // An absent array, or one with fewer than seven entries, allows every day; a
                // missing entry counts as allowed.
                val dayOk = days == null || days.length() < 7 || days.optInt(dow, 1) != 0
                if (dayOk) {
                    if (all) return c.timeInMillis
                    val hhmm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), m)
                    if (inWindow(hhmm, from, to)) return c.timeInMillis
                }
            }
            c.add(Calendar.MINUTE, 1)
        }
        return -1L
    }

    /**
     * Compares zero-padded "HH:mm" strings lexically, inclusive at both ends. When from is later
     * than to, the window wraps past midnight: with 22:00→07:00, both 23:30 and 06:00 match.
     */
    private fun inWindow(t: String, from: String, to: String): Boolean =
        if (from <= to) t >= from && t <= to else (t >= from || t <= to)   // 支援跨午夜 e.g. 22:00→07:00

    private fun scheduleChime(c: Context) {
        val m = am(c)
        m.cancel(pi(c, ACT_CHIME, 3))
        val at = nextChime(ClockStore.cfg(c), System.currentTimeMillis())
        if (at <= 0L) return
        val pending = pi(c, ACT_CHIME, 3) { it.putExtra("at", at) }
        // Before API 31 no exact-alarm grant is checked. Without the grant, the chime is set
        // inexactly but still allowed while idle.
        val canExact = if (Build.VERSION.SDK_INT >= 31) m.canScheduleExactAlarms() else true
        if (canExact) m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        else m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }
}
