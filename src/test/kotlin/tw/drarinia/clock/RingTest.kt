/*
 * Runs alarms end to end: ClockStore holds the data, Scheduler books it in the shadow
 * AlarmManager, firing the booked alarm runs AlarmReceiver, and the service starts it makes are
 * replayed on one RingService. MediaPlayer is shadowed with one-second fake media, and each
 * created player is collected for checking its source and state. The tests cover stop, snooze, a
 * chime followed by speech, a chime skipped during an alarm and malformed alarm JSON.
 */
package tw.drarinia.clock

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

// Alarms fire through AlarmManager into AlarmReceiver, which starts RingService as Android would.
@RunWith(RobolectricTestRunner::class)
class RingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * One controller is kept so that later intents reach the same service instance, as they would
     * on a device.
     */
    private var service: ServiceController<RingService>? = null

    @Before fun sounds() {
        // Every data source reports 1000 ms of duration and no preparation delay, so sounds can
        // finish when the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        // The alarm has no days, uses label Gym, sound dig4 and a 5-minute snooze, and the
        // language is English.
        ClockStore.save(app, """{"alarms":[{"id":"x","time":"07:00","label":"Gym","sound":"dig4","snooze":5,"on":true}],"cfg":{"lang":"en"}}""")
        Scheduler.reschedule(app)
    }

    /**
     * Destroying the service runs onDestroy, which clears the static ringing flag so it cannot
     * leak into the next test.
     */
    @After fun end() { service?.destroy() }

    /**
     * This builds the same URI form that RingService.play uses, so the data sources compare equal.
     */
    private fun raw(res: Int) = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$res"))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun fire(alarmClock: Boolean) {
        // true picks the single alarm-clock alarm and false the single plain chime alarm; idle()
        // runs the receiver's queued work.
        alarms.fireAlarm(alarms.scheduledAlarms.single { (it.alarmClockInfo != null) == alarmClock }); idle()
    }
    // Runs each intent that was sent to RingService, on one service as Android keeps it.
    private fun runService(): RingService {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // The first intent builds and creates the service; later intents reuse it through
            // withIntent.
            service = service?.withIntent(i) ?: Robolectric.buildService(RingService::class.java, i).create()
            service!!.startCommand(0, 1)
        }
        // Idling runs handler posts such as the volume ramp and speech callbacks before the
        // service is returned.
        idle(); return service!!.get()
    }
    private fun press(screen: Intent, text: String) {
        // Opens RingActivity from the given intent, clicks the view showing the text, and then
        // replays the service starts that the click caused.
        findText(Robolectric.buildActivity(RingActivity::class.java, screen).setup().get().window.decorView, text)!!.performClick()
        runService()
    }

    @Test fun oneShotAlarmRingsUntilStopped() {
        fire(true)
        // The one-shot alarm is switched off as soon as it fires, before the service runs.
        assertFalse(ClockStore.alarms(app).getJSONObject(0).getBoolean("on"))
        val svc = runService()
        assertTrue(RingService.ringing)
        val screen = shadowOf(shadowOf(svc).lastForegroundNotification.fullScreenIntent).savedIntent
        assertEquals(RingActivity::class.java.name, screen.component!!.className)
        assertEquals("Gym", screen.getStringExtra("label"))
        assertEquals(5, screen.getIntExtra("snooze", 0))
        assertTrue(screen.getStringExtra("time")!!.matches(Regex("\\d\\d:\\d\\d")))
        // Only one player exists, because voice is off for this alarm.
        val sound = players.single()
        assertEquals(raw(R.raw.a_dig4), sound.dataSource)
        assertTrue(sound.isReallyPlaying)
        // The screen that the service opened closes on DISMISSED when the other one stops the alarm.
        val shown = Robolectric.buildActivity(RingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        press(screen, "Stop")
        // END shows that stop() released the player.
        assertEquals(ShadowMediaPlayer.State.END, sound.state)
        assertFalse(RingService.ringing)
        // This second screen closed only because it received DISMISSED.
        assertTrue(shown.isFinishing)
    }

    @Test fun snoozeRingsAgainLater() {
        fire(true)
        val screen = shadowOf(shadowOf(runService()).lastForegroundNotification.fullScreenIntent).savedIntent
        press(screen, "Snooze 5 min")
        val at = ClockStore.snoozes(app).getJSONObject(0).getLong("at")
        // The stored time is press time + 5 × 60,000 = 300,000 ms, with up to 10 s allowed for the
        // test to run.
        assertTrue(at - System.currentTimeMillis() in 290_000L..300_000L)
        // Alarm x was switched off when it fired, so the snooze is the only alarm-clock alarm left
        // to schedule.
        assertEquals(at, alarms.scheduledAlarms.single { it.alarmClockInfo != null }.triggerAtTime)
        fire(true)
        // Firing the snooze removes its entry.
        assertEquals(0, ClockStore.snoozes(app).length())
        runService()
        assertTrue(RingService.ringing)
    }

    @Test fun chimeTollsTheHourThenSpeaksIt() {
        ClockStore.save(app, """{"cfg":{"lang":"en","freq":"60","all":true}}""")
        Scheduler.reschedule(app)
        fire(false)
        val svc = runService()
        // This uses the same 12-hour mapping as the chime, where 0 means 12.
        val hour = Calendar.getInstance().get(Calendar.HOUR).let { if (it == 0) 12 else it }
        assertEquals(raw(R.raw::class.java.getField("c_bell_$hour").getInt(null)), players.single().dataSource)
        // Two seconds pass the 1 s fake duration, so completion fires and speech starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // cfg sets no h24, so the spoken time uses the 12-hour form.
        assertEquals(Lang.timeText("en", false), tts.lastSpokenText)
        // onDone posts done, and idling runs it; with nothing ringing, the service stops itself.
        tts.utteranceProgressListener.onDone("ring"); idle()
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test fun chimeIsSkippedWhileAlarmRings() {
        ClockStore.save(app, """{"alarms":[{"id":"x","time":"07:00","on":true}],"cfg":{"freq":"60","all":true}}""")
        Scheduler.reschedule(app)
        fire(true); runService()
        fire(false)
        // While the first alarm is still ringing, the chime starts no service at all.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun malformedAlarmRingsNothingButReschedules() {
        // The json extra cannot be parsed: no service starts, yet one alarm-clock alarm is still
        // scheduled afterward.
        app.sendBroadcast(Intent(Scheduler.ACT_ALARM).setClass(app, AlarmReceiver::class.java).putExtra("json", "{bad")); idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(1, alarms.scheduledAlarms.count { it.alarmClockInfo != null })
    }
}
