/*
 * Provides localized strings and spoken time text for Chinese, English and Japanese. The of method
 * resolves the configured language, falling back to the device language and then to English. The s
 * method maps a key to text in that language. timeText builds the chime sentence from the hour and
 * minute, and withLabel appends an alarm label with a language-specific separator.
 */
package tw.drarinia.clock

import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

// 多語（繁中/English/日本語）：中文以時段詞＋半/幾分，講「現在時間」。
// 未對應的語系一律走英文（預設）。
object Lang {
    /**
     * Any lang value other than zh, en or ja, including the default "auto", defers to the device
     * language.
     */
    fun of(cfg: JSONObject) = when (val l = cfg.optString("lang", "auto")) {
        "zh", "en", "ja" -> l
        else -> when (Locale.getDefault().language) { "ja" -> "ja"; "zh" -> "zh"; else -> "en" }
    }

    fun locale(l: String) = when (l) { "ja" -> Locale.JAPAN; "zh" -> Locale.TAIWAN; else -> Locale.US }

    /**
     * Any language other than ja or en gets the Chinese text, and an unknown key returns the key
     * itself. Only "snooze" uses n.
     */
    fun s(l: String, key: String, n: Int = 0) = when (key) {
        "chiming" -> when (l) { "ja" -> "時報"; "en" -> "Time chime"; else -> "報時中" }
        "ch_alarm" -> when (l) { "ja" -> "アラーム"; "en" -> "Alarms"; else -> "鬧鐘" }
        "ch_chime" -> when (l) { "ja" -> "時報"; "en" -> "Time chime"; else -> "報時" }
        "stop" -> when (l) { "ja" -> "止める"; "en" -> "Stop"; else -> "停止" }
        "snooze" -> when (l) { "ja" -> "スヌーズ ${n}分"; "en" -> "Snooze $n min"; else -> "貪睡 $n 分鐘" }
        "alarm" -> when (l) { "ja" -> "アラーム"; "en" -> "Alarm"; else -> "鬧鐘" }
        "test" -> when (l) { "ja" -> "テストアラーム"; "en" -> "Test alarm"; else -> "測試鬧鐘" }
        "ring_default" -> when (l) { "ja" -> "アラームの時刻です"; "en" -> "Time to wake up"; else -> "鬧鐘時間到了" }
        else -> key
    }

    // 報時話術：24 小時制直報數字，12 小時制加時段詞。
    private fun period(h: Int) = when {
        // The hour ranges are 0–4, 5–11, 12, 13–17 and 18–23.
        h < 5 -> "凌晨"; h < 12 -> "上午"; h < 13 -> "中午"; h < 18 -> "下午"; else -> "晚上"
    }
    private fun pad(n: Int) = if (n < 10) "0$n" else "$n"
    fun timeText(l: String, h24: Boolean, cal: Calendar = Calendar.getInstance()): String {
        val h = cal.get(Calendar.HOUR_OF_DAY); val m = cal.get(Calendar.MINUTE)
        if (l == "ja") {
            // 12 小時制的正午直講「正午です」
            if (!h24 && h == 12 && m == 0) return "現在の時刻は、正午です"
            // At 15:30 in 12-hour mode this gives 午後3時半. Hour 0 gives 午前0時, because h % 12 is used
            // unchanged.
            val ht = (if (h24) "$h" else "${if (h < 12) "午前" else "午後"}${h % 12}") + "時"
            val mm = when (m) { 0 -> "ちょうど"; 30 -> "半"; else -> "${m}分" }
            return "現在の時刻は、$ht${mm}です"
        }
        if (l == "en") {
            val h12 = if (h % 12 == 0) 12 else h % 12
            // In 24-hour mode, 9:00 gives "It's 9 o'clock." without padding, while 9:05 gives
            // "It's 09:05.".
            return if (h24) "It's " + (if (m == 0) "$h o'clock" else "${pad(h)}:${pad(m)}") + "."
            else { if (m == 0 && h == 0) return "It's midnight."; if (m == 0 && h == 12) return "It's noon."
                "It's $h12" + (if (m == 0) "" else ":${pad(m)}") + " " + (if (h < 12) "AM" else "PM") + "." }
        }
        // Chinese 12-hour mode maps hours 0 and 12 to 12, so 0:30 gives 凌晨12點半 and 12:00 gives
        // 中午12點整.
        val ht = (if (h24) "$h" else "${period(h)}${if (h % 12 == 0) 12 else h % 12}") + "點"
        val mm = when (m) { 0 -> "整"; 30 -> "半"; else -> "${m}分" }
        return "現在時間，$ht$mm"
    }

    /**
     * An empty label leaves the text unchanged.
     */
    fun withLabel(l: String, txt: String, label: String) =
        if (label.isEmpty()) txt else txt + (if (l == "ja") "、" else if (l == "en") " " else "，") + label
}
