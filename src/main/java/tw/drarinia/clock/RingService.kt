/*
 * Runs alarms and hourly chimes as a foreground service, driven by the intent action it is started
 * with. RING first silences anything already playing. It then keeps the alarm's JSON, posts a
 * full-screen alarm notification, opens RingActivity, loops the alarm sound with an optional
 * volume ramp, and can speak the time. SNOOZE stores a snooze entry built from that kept JSON,
 * reschedules and stops. STOP releases the player and speech engine and broadcasts DISMISSED so
 * any open ring screen can close. DOCHIME plays a bell, then speaks the time, and ends the service
 * only if no alarm has begun ringing meanwhile. The player, speech engine, handler queue and
 * companion ringing flag are shared by all of these paths, and quiet() resets the first three.
 */
package tw.drarinia.clock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Calendar

import org.json.JSONObject

/** 響鈴服務：鬧鈴（前景通知＋全螢幕 RingActivity）、貪睡、停止與整點報時。 */
class RingService : Service() {
    /**
     * The flag is volatile so that readers in other components see writes at once; ring() sets it,
     * and stop() and onDestroy() clear it.
     */
    companion object {
        /** AlarmReceiver 與 RingActivity 讀這個：鬧鈴正在響。 */
        @Volatile var ringing = false
    }

    /**
     * Carries the volume-ramp steps and every speech-finished callback, so quiet() can cancel all
     * of them with one removeCallbacksAndMessages call.
     */
    private val h = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * Holds the alarm that is ringing now. It is null after stop(), so a SNOOZE arriving with
     * nothing ringing adds no entry and only reschedules and stops.
     */
    private var alarm: JSONObject? = null

    override fun onBind(i: Intent?): IBinder? = null

    /**
     * The config and language are read afresh for every intent. A null or unknown action does
     * nothing, and the service stays as it was.
     */
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val cfg = ClockStore.cfg(this); val lang = Lang.of(cfg)
        when (i?.action) {
            "tw.drarinia.clock.RING" -> ring(lang, cfg, JSONObject(i.getStringExtra("json") ?: "{}"))
            "tw.drarinia.clock.SNOOZE" -> {
                // Worked example: with snooze 5 the entry falls at now + 5 × 60,000 = 300,000 ms;
                // a missing snooze reads as 0, which puts the entry at now.
                alarm?.let { ClockStore.addSnooze(this, System.currentTimeMillis() + it.optInt("snooze") * 60_000L, it) }
                // Rescheduling after the entry is stored lets Scheduler pick up the new snooze as
                // a candidate.
                Scheduler.reschedule(this); stop()
            }
            "tw.drarinia.clock.STOP" -> stop()
            "tw.drarinia.clock.DOCHIME" -> chime(lang, cfg)
        }
        // Not sticky, so a killed process is not restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun ring(lang: String, cfg: JSONObject, a: JSONObject) {
        // Calling quiet() first means a second RING replaces the old player, speech and pending
        // ramp steps instead of playing on top of them.
        quiet(); alarm = a; ringing = true
        val now = Calendar.getInstance()
        val label = a.optString("label"); val snooze = a.optInt("snooze")
        // An empty label falls back to the localized default for the notification and the spoken
        // text, while RingActivity still gets the raw label.
        val text = label.ifEmpty { Lang.s(lang, "ring_default") }
        // The same intent is used for the direct start and for the full-screen PendingIntent. Its
        // time is the current 24-hour HH:mm, for example 7:05 gives "07:05".
        val show = Intent(this, RingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("time", String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
            .putExtra("label", label).putExtra("snooze", snooze)
            .putExtra("title", Lang.s(lang, "alarm")).putExtra("stopLabel", Lang.s(lang, "stop"))
            .putExtra("snoozeLabel", Lang.s(lang, "snooze", snooze))
        // FLAG_UPDATE_CURRENT makes this ring's extras replace those of any earlier PendingIntent
        // with the same request code.
        val full = PendingIntent.getActivity(this, 4, show,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The channel has no sound of its own, because the audio comes from the MediaPlayer.
        startForeground(1, note("alarm", Lang.s(lang, "ch_alarm"), NotificationManager.IMPORTANCE_HIGH)
            .setContentTitle(Lang.s(lang, "alarm")).setContentText(text).setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(full).setFullScreenIntent(full, true).build())
        // The screen is opened here as well as through the full-screen intent, so two RingActivity
        // instances can be open; DISMISSED closes both.
        startActivity(show)
        // The raw name is "a_" plus the sound, for example "dig4" gives a_dig4. Because the sound
        // loops, its completion callback never fires.
        play("a_" + a.optString("sound", "classic"), true) {}
        // ramp：音量每 3 秒加一成，直到全開
        fun up(v: Float) { player?.setVolume(v, v); if (v < 1f) h.postDelayed({ up(minOf(1f, v + 0.1f)) }, 3000) }
        // Without ramp, up(1f) sets full volume and posts nothing. With ramp, volume starts at 0.1
        // and rises by 0.1 every 3 s, and minOf caps the last step at 1 so the chain ends.
        up(if (a.optBoolean("ramp")) 0.1f else 1f)
        // The spoken time follows the cfg h24 setting and is combined with the same label text the
        // notification shows.
        if (a.optBoolean("voice")) speak(lang, Lang.withLabel(lang, Lang.timeText(lang, cfg.optBoolean("h24")), text)) {}
    }

    // 報時：先響鐘聲（bell 依 12 小時制敲對應的時數），再念出時間，做完就結束服務。
    private fun chime(lang: String, cfg: JSONObject) {
        // This uses a separate notification id and a low-importance channel from the alarm
        // notification.
        startForeground(2, note("chime", Lang.s(lang, "ch_chime"), NotificationManager.IMPORTANCE_LOW)
            .setContentText(Lang.s(lang, "chiming")).build())
        val snd = cfg.optString("sound", "bell")
        // Calendar.HOUR runs from 0 to 11, so 0 becomes 12; midnight and noon toll 12, and 13:00
        // tolls 1.
        val h12 = Calendar.getInstance().get(Calendar.HOUR).let { if (it == 0) 12 else it }
        // If an alarm is ringing, done leaves the service and its alarm notification running,
        // because the alarm is using this same service.
        val done = { if (!ringing) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() } }
        play(if (snd == "bell") "c_bell_$h12" else "c_$snd", false) {
            // Voice defaults to true here, unlike the alarm's voice flag, which optBoolean
            // defaults to false.
            if (cfg.optBoolean("voice", true)) speak(lang, Lang.timeText(lang, cfg.optBoolean("h24")), done) else done()
        }
    }

    /** Plays R.raw.<name> as an alarm sound; then runs once it ends, or at once when there is no such sound. */
    private fun play(name: String, loop: Boolean, then: () -> Unit) {
        // getIdentifier returns 0 when no raw resource has that name, and the callback then runs
        // at once.
        val res = resources.getIdentifier(name, "raw", packageName)
        if (res == 0) { then(); return }
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            setDataSource(this@RingService, Uri.parse("android.resource://$packageName/$res"))
            isLooping = loop
            // The completion callback fires only for non-looping playback, which makes the chime
            // go on to speech.
            setOnCompletionListener { then() }
            prepare(); start()
        }
    }

    /**
     * TextToSpeech initializes asynchronously. If initialization fails, or quiet() has cleared tts
     * first, the callback runs at once.
     */
    private fun speak(lang: String, text: String, then: () -> Unit) {
        tts = TextToSpeech(this) { st ->
            val t = tts
            if (st != TextToSpeech.SUCCESS || t == null) { then(); return@TextToSpeech }
            t.language = Lang.locale(lang)
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                // Both the done and error callbacks post then to the main handler, so a quiet()
                // that runs before then is reached drops it.
                override fun onDone(id: String?) { h.post(then) }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) { h.post(then) }
            })
            // QUEUE_FLUSH discards anything still queued; "ring" is the utterance id handed to the
            // listener.
            t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ring")
        }
    }

    /**
     * The channel is created on every call, and recreating a channel with an existing id does not
     * duplicate it.
     */
    private fun note(ch: String, name: String, importance: Int): Notification.Builder {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(ch, name, importance).apply { setSound(null, null) })
        return Notification.Builder(this, ch).setSmallIcon(R.drawable.ic_stat)
    }

    /**
     * Errors from release and shutdown are swallowed so that cleanup always reaches the point
     * where the fields are nulled.
     */
    private fun quiet() {
        h.removeCallbacksAndMessages(null)
        try { player?.release() } catch (_: Exception) {}
        try { tts?.shutdown() } catch (_: Exception) {}
        player = null; tts = null
    }

    private fun stop() {
        quiet(); ringing = false; alarm = null
        // setPackage keeps the DISMISSED broadcast inside this app.
        sendBroadcast(Intent("tw.drarinia.clock.DISMISSED").setPackage(packageName))
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /**
     * Clearing the flag here means a destroyed service never leaves ringing set.
     */
    override fun onDestroy() { quiet(); ringing = false; super.onDestroy() }
}
