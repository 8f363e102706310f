/*
 * Checks MainActivity by calling the JavaScript bridge object MajiApp directly, in place of the
 * page that would call it. It covers page loading, storing and scheduling clock data, the test
 * alarm, permissions, speech and link routing. Alarms are read from the shadow AlarmManager, where
 * only alarm-clock alarms carry alarmClockInfo. That field is how the next alarm is told apart
 * from the chime.
 */
package tw.drarinia.clock

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

// The clock page lives on an outside server: these tests call the bridge object in its place.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the WebView and its bridge exist before each test.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This assumes the WebView is the first child of the content view.
     */
    private val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("MajiApp") as MainActivity.Bridge
    private val alarms = shadowOf(act.getSystemService(AlarmManager::class.java))
    /**
     * single() fails unless exactly one alarm-clock alarm is scheduled.
     */
    private fun alarmClock() = alarms.scheduledAlarms.single { it.alarmClockInfo != null }

    @Test fun loadsHomeWithBridge() {
        assertEquals(MainActivity.HOME, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test fun clockSyncStoresAndSchedulesEarliestAlarmAndChime() {
        val now = System.currentTimeMillis()
        // HH:mm drops the seconds. Alarm b at +61 min therefore triggers between 60 and 61 minutes
        // from now, and a between 120 and 121.
        fun at(min: Int) = SimpleDateFormat("HH:mm").format(now + min * 60_000L)
        val json = """{"alarms":[{"id":"a","time":"${at(121)}","on":true},{"id":"b","time":"${at(61)}","on":true}],
            "cfg":{"freq":"60","all":true}}"""
        bridge.clockSync(json)
        // Invalid JSON comes second; clockGet still returning the first payload shows that bad
        // input overwrites nothing.
        bridge.clockSync("not json")
        assertEquals(json, bridge.clockGet())
        val t = alarmClock().triggerAtTime - now
        // The window of 3,540,000 to 3,660,000 ms is 59 to 61 minutes, so the earlier alarm b was
        // chosen over a.
        assertTrue(t in 3_540_000L..3_660_000L)
        assertEquals("b", JSONObject(shadowOf(alarmClock().operation).savedIntent.getStringExtra("json")).getString("id"))
        val chime = alarms.scheduledAlarms.single { it.alarmClockInfo == null }
        // With freq 60 and all hours, the chime falls at minute 0 of the next hour, within
        // 3,600,000 ms.
        assertEquals(0, Calendar.getInstance().apply { timeInMillis = chime.triggerAtTime }.get(Calendar.MINUTE))
        assertTrue(chime.triggerAtTime - now in 1..3_600_000L)
    }

    @Test fun testAlarmRingsInTenSeconds() {
        bridge.testAlarm()
        // The alarm is due about 10 s out; the window allows up to 2 s for the call itself.
        assertTrue(alarmClock().triggerAtTime - System.currentTimeMillis() in 8_000L..10_000L)
    }

    @Test fun permissionsReportAndOpen() {
        // permStatus returns a JSON object whose keys are exactly these five.
        assertEquals(setOf("notif", "exact", "fsi", "overlay", "battery"), JSONObject(bridge.permStatus()).keys().asSequence().toSet())
        bridge.openPerm("overlay")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(act).nextStartedActivity.action)
    }

    @Test fun speaksOnceTtsIsReady() {
        bridge.speak("hello")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken until the init callback is fired by hand with SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", tts.lastSpokenText)
    }

    @Test fun clockLinksStayOthersOpenOutside() {
        // This is a minimal main-frame GET with a user gesture, which is all
        // shouldOverrideUrlLoading sees here.
        fun req(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(web).webViewClient
        // false means the WebView loads the link itself. A link to another host returns true and
        // is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://${MainActivity.HOST}/tools/other")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://elsewhere.example/")))
        val out = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://elsewhere.example/", out.dataString)
    }
}
