/*
 * Runs the clock web app full screen in a WebView loaded from HOME and exposes a Bridge object to
 * its JavaScript as MajiApp. The page pushes its JSON state through clockSync, which hands it to
 * ClockStore and then calls Scheduler.reschedule, and reads it back through clockGet. The
 * remaining bridge calls give the page text-to-speech, a permission snapshot, shortcuts to system
 * settings and a test ring. Bridge methods are called on a WebView background thread, so the ones
 * that start activities or touch tts switch to the UI thread with runOnUiThread. The tts engine is
 * created on the first speak call and shut down in onDestroy.
 */
package tw.drarinia.clock

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject

/** Hosts the clock web app in a WebView; the native side provides alarms,
 *  the ring screen and TTS through the JavaScript bridge. */
class MainActivity : Activity() {

    companion object {
        /**
         * Only URLs whose host exactly equals HOST stay inside the WebView, and every other
         * navigation goes to an outside app, so HOME must stay on this host.
         */
        const val HOST = "clock.example"
        const val HOME = "https://$HOST/tools/clock?app=1"
    }

    private lateinit var web: WebView
    private var tts: TextToSpeech? = null
    /**
     * Set only in the TextToSpeech init callback; while it is false, speak calls that find an
     * existing engine say nothing.
     */
    private var ttsReady = false

    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("DEPRECATION")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        web = WebView(this)
        web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(web)

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Lets the page start audio without a user tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Mark the user agent so the page/API can tell the native app + ver.
        s.userAgentString = s.userAgentString + " MajiClockApp/1.0"

        // Accept cookies, including third-party ones, inside the WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Returning false lets the WebView load the page itself; a subdomain of HOST
                // counts as external because the comparison is exact.
                if (u.host == HOST) return false
                // If no installed app can open the URL, startActivity throws, the exception is
                // swallowed and the link is simply not followed.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true // open external links in the browser
            }
        }
        // The bridge is added before loadUrl so the object already exists when the first page
        // runs.
        web.addJavascriptInterface(Bridge(), "MajiApp")
        web.loadUrl(HOME)

        // POST_NOTIFICATIONS is a runtime permission only from API 33; the request result is not
        // read here, and permStatus reports the current state instead.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        // Reschedule runs on each launch as well as after every clockSync and testAlarm.
        Scheduler.reschedule(this)
    }

    override fun onResume() { super.onResume(); web.onResume() }
    override fun onPause() { web.onPause(); super.onPause() }
    override fun onDestroy() {
        // tts is still null if speak was never called.
        try { tts?.shutdown() } catch (_: Exception) {}
        web.destroy(); super.onDestroy()
    }

    /**
     * Back steps through the WebView history first and leaves the activity only when there is no
     * earlier page.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }

    inner class Bridge {
        @JavascriptInterface
        fun clockSync(json: String) {
            // The JSON is stored before reschedule runs, so the Scheduler sees the new state.
            ClockStore.save(this@MainActivity, json)
            Scheduler.reschedule(this@MainActivity)
        }
        /**
         * Hands the page whatever ClockStore.raw returns, so it can restore its state.
         */
        @JavascriptInterface
        fun clockGet(): String = ClockStore.raw(this@MainActivity)
        @JavascriptInterface
        fun speak(text: String) {
            runOnUiThread {
                val loc = Lang.locale(Lang.of(ClockStore.cfg(this@MainActivity)))
                // QUEUE_FLUSH cuts off speech in progress, so a newer call replaces an older one;
                // the locale is read from the stored config on every call.
                fun say(t: TextToSpeech) { t.language = loc; t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "n") }
                val t = tts
                if (t == null) {
                    // On the first call the engine is built, and this text is spoken from the init
                    // callback only on SUCCESS. On failure tts stays non-null and ttsReady stays
                    // false, so later calls are silent, and calls made before init finishes are
                    // dropped.
                    tts = TextToSpeech(this@MainActivity) { st ->
                        ttsReady = (st == TextToSpeech.SUCCESS)
                        if (ttsReady) tts?.let { say(it) }
                    }
                } else if (ttsReady) say(t)
            }
        }
        /** JSON snapshot of each permission the page can fix. */
        @JavascriptInterface
        @Suppress("BatteryLife")
        fun permStatus(): String {
            val c = this@MainActivity
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Each key is true when the permission is held or when the API level predates it. For
            // example, on API 32 notif is true without a check, exact asks AlarmManager, and fsi
            // is true.
            return JSONObject()
                .put("notif", Build.VERSION.SDK_INT < 33 ||
                    c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED)
                .put("exact", Build.VERSION.SDK_INT < 31 ||
                    (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms())
                .put("fsi", Build.VERSION.SDK_INT < 34 ||
                    (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent())
                .put("overlay", Settings.canDrawOverlays(c))
                .put("battery", pm.isIgnoringBatteryOptimizations(c.packageName))
                .toString()
        }
        /** Open the system page for one permission kind (best effort, never throws). */
        @JavascriptInterface
        @Suppress("BatteryLife")
        fun openPerm(kind: String) {
            // Unknown kinds, and exact or fsi on API levels below 31 or 34, match no action and
            // open nothing.
            runOnUiThread {
                val c = this@MainActivity
                val pkg = Uri.parse("package:${c.packageName}")
                try {
                    when (kind) {
                        "notif" -> c.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName))
                        "exact" -> if (Build.VERSION.SDK_INT >= 31)
                            c.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg))
                        "fsi" -> if (Build.VERSION.SDK_INT >= 34)
                            c.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg))
                        "overlay" -> c.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg))
                        "battery" -> c.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
                    }
                } catch (_: Exception) {
                    // If the specific page fails to open, falls back to the app's details page and
                    // swallows any failure there too.
                    try { c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)) } catch (_: Exception) {}
                }
            }
        }
        /** Schedule a test alarm 10 seconds from now so the ring screen
         *  can be previewed. */
        @JavascriptInterface
        fun testAlarm() {
            val c = this@MainActivity
            val lang = Lang.of(ClockStore.cfg(c))
            // A one-off alarm with id test, passed to ClockStore.addSnooze 10_000 ms ahead and
            // then rescheduled like any other change.
            val a = JSONObject().put("id", "test").put("label", Lang.s(lang, "test"))
                .put("sound", "dig4").put("snooze", 1).put("voice", true)
                .put("ramp", false).put("on", true).put("days", JSONArray())
            ClockStore.addSnooze(c, System.currentTimeMillis() + 10_000, a)
            Scheduler.reschedule(c)
        }
    }
}
