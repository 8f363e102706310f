/*
 * Checks the scheduling and wording rules against fixed local times: the next alarm time, parsing
 * of day arrays, the next chime, spoken time text and snooze removal.
 */
package tw.drarinia.clock

import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // Monday 2026-12-14 at the given local time, plus days.
    private fun at(h: Int, m: Int, days: Int = 0) =
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 14 + days, h, m, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    /**
     * The base time is 08:00 on the fixed Monday.
     */
    private val monday = at(8, 0)

    @Test fun nextTime() {
        // 06:30 has already passed at 08:00, so with null days it moves to 06:30 the next day.
        assertEquals(at(6, 30, 1), Scheduler.nextTime("06:30", null, monday))
        val mondays = BooleanArray(7).also { it[1] = true }
        // The base day is a Monday. With only index 1 set, 07:00 has passed, so the alarm lands on
        // the same weekday a week later, which makes index 1 Monday here.
        assertEquals(at(7, 0, 7), Scheduler.nextTime("07:00", mondays, monday))
        // An unparsable time gives -1.
        assertEquals(-1L, Scheduler.nextTime("7h", null, monday))
    }

    @Test fun daysOf() {
        // true and 1 count as set days, while 0 and false do not; a short array leaves the
        // remaining days false.
        assertArrayEquals(BooleanArray(7).also { it[0] = true; it[2] = true },
            Scheduler.daysOf(JSONObject("""{"days":[true,0,1]}""")))
        // An array with no day set gives null, just like a missing days field.
        assertNull(Scheduler.daysOf(JSONObject("""{"days":[0,false,0,0,0,0,0]}""")))
        assertNull(Scheduler.daysOf(JSONObject("{}")))
    }

    @Test fun nextChime() {
        // The window runs from 22:00 to 07:00 and crosses midnight, so at 08:00 the next 30-minute
        // chime is 22:00 the same day.
        assertEquals(at(22, 0), Scheduler.nextChime(JSONObject("""{"freq":"30","from":"22:00","to":"07:00"}"""), monday))
        // Only index 2, the day after Monday, is allowed, so the next hourly chime is the midnight
        // that begins it.
        assertEquals(at(0, 0, 1), Scheduler.nextChime(JSONObject("""{"all":true,"days":[0,0,1,0,0,0,0]}"""), monday))
        // freq "off" gives -1 even when all is set.
        assertEquals(-1L, Scheduler.nextChime(JSONObject("""{"freq":"off","all":true}"""), monday))
    }

    @Test fun timeText() {
        fun c(h: Int, m: Int) = Calendar.getInstance().apply { timeInMillis = at(h, m) }
        assertEquals("現在時間，下午1點半", Lang.timeText("zh", false, c(13, 30)))
        assertEquals("現在時間，13點半", Lang.timeText("zh", true, c(13, 30)))
        // In 12-hour English, 00:05 reads as 12:05 AM.
        assertEquals("It's 12:05 AM.", Lang.timeText("en", false, c(0, 5)))
        assertEquals("It's 9 o'clock.", Lang.timeText("en", true, c(9, 0)))
        assertEquals("現在の時刻は、午後0時15分です", Lang.timeText("ja", false, c(12, 15)))
        assertEquals("現在の時刻は、正午です", Lang.timeText("ja", false, c(12, 0)))
    }

    @Test fun removeSnoozeDropsEveryEntryAtThatTime() {
        val app = RuntimeEnvironment.getApplication()
        // 5 is added twice; removing it drops both entries and leaves only 9.
        for (t in listOf(5L, 9L, 5L)) ClockStore.addSnooze(app, t, JSONObject())
        ClockStore.removeSnooze(app, 5L)
        assertEquals(1, ClockStore.snoozes(app).length())
        assertEquals(9L, ClockStore.snoozes(app).getJSONObject(0).getLong("at"))
    }
}
