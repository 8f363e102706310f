/*
 * Shows a full-screen ring screen over the lock screen, built in code from Intent extras, but only
 * while RingService.ringing is true. Its Stop button and optional Snooze button send an action to
 * RingService and close the screen. A receiver for the DISMISSED broadcast also closes it. Back is
 * ignored, so the screen leaves only through a button, that broadcast, or the early finish when
 * nothing is ringing.
 */
package tw.drarinia.clock

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class RingActivity : Activity() {

    /**
     * Registered at the end of onCreate and unregistered in onDestroy; any matching broadcast
     * finishes the activity.
     */
    private val done = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { finish() }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A launch after ringing has stopped closes at once. Returning here skips registering the
        // receiver, and onDestroy tolerates that by catching the unregister exception.
        if (!RingService.ringing) { finish(); return }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lets the window show over the lock screen and wake the display, then asks the system to
        // dismiss the keyguard, ignoring any error.
        setShowWhenLocked(true); setTurnScreenOn(true)
        try { (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null) } catch (_: Exception) {}

        // Texts come in as Intent extras, with fallbacks when missing.
        fun s(k: String, def: String) = intent.getStringExtra(k) ?: def
        val time = intent.getStringExtra("time") ?: ""
        val label = intent.getStringExtra("label") ?: ""
        // The snooze button is added only when the snooze extra is above zero.
        val canSnooze = intent.getIntExtra("snooze", 0) > 0
        val title = s("title", "")
        val stop = s("stopLabel", "Stop")
        val snzLabel = s("snoozeLabel", "Snooze")
        // Sizes are dp times density; for example, 24 dp at density 2.0 gives 48 px of padding.
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#111111"))
            setPadding((24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
        }
        fun tv(t: String, sp: Float, bold: Boolean) = TextView(this).apply {
            text = t; setTextColor(Color.WHITE); textSize = sp
            gravity = Gravity.CENTER; if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
        }
        root.addView(tv("⏰", 48f, false))
        root.addView(tv(time, 72f, true))
        // The alarm label wins, and the title extra is shown only when the label is empty or
        // missing.
        root.addView(tv(if (label.isNotEmpty()) label else title, 26f, false))

        fun btn(txt: String, bg: String, action: String) = Button(this).apply {
            text = txt; textSize = 22f; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor(bg))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (84 * d).toInt()).apply {
                topMargin = (28 * d).toInt()
            }
            // Either button starts RingService with its action string and closes this screen right
            // away, without waiting for the service.
            setOnClickListener { startService(Intent(this@RingActivity, RingService::class.java).setAction(action)); finish() }
        }
        if (canSnooze) root.addView(btn(snzLabel, "#495057", "tw.drarinia.clock.SNOOZE"))
        root.addView(btn(stop, "#e03131", "tw.drarinia.clock.STOP"))
        setContentView(root)

        // The flag argument exists from API 33, and RECEIVER_NOT_EXPORTED keeps outside apps from
        // sending this broadcast.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(done, IntentFilter("tw.drarinia.clock.DISMISSED"), Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(done, IntentFilter("tw.drarinia.clock.DISMISSED"))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* back does nothing; the alarm has to be stopped or snoozed */ }

    override fun onDestroy() { try { unregisterReceiver(done) } catch (_: Exception) {} ; super.onDestroy() }
}
