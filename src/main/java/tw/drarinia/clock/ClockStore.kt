/*
 * Persists clock data in the "clock" SharedPreferences. The "data" key holds one JSON document
 * with "alarms" and "cfg", and the "snz" key holds a separate snooze array. Every read reparses
 * the stored string and every write replaces it whole, so read-modify-write methods like
 * setAlarmOff and removeSnooze work on fresh copies. A corrupt value reads as empty.
 */
package tw.drarinia.clock

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object ClockStore {
    private fun sp(c: Context) = c.getSharedPreferences("clock", Context.MODE_PRIVATE)

    fun raw(c: Context): String = sp(c).getString("data", "{}") ?: "{}"
    fun save(c: Context, json: String) {
        // Parsing first means invalid JSON is silently dropped and the previous data is kept.
        try { JSONObject(json); sp(c).edit().putString("data", json).apply() } catch (e: Exception) {}
    }

    private fun root(c: Context): JSONObject =
        try { JSONObject(raw(c)) } catch (e: Exception) { JSONObject() }

    fun alarms(c: Context): JSONArray = root(c).optJSONArray("alarms") ?: JSONArray()
    fun cfg(c: Context): JSONObject = root(c).optJSONObject("cfg") ?: JSONObject()

    // 單次鬧鐘響完自動關閉
    fun setAlarmOff(c: Context, id: String) {
        val r = root(c); val arr = r.optJSONArray("alarms") ?: return
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            // Every alarm with a matching id is switched off. If none matches, the data is
            // rewritten unchanged.
            if (a.optString("id") == id) a.put("on", false)
        }
        sp(c).edit().putString("data", r.toString()).apply()
    }

    // 貪睡（存在獨立欄位 snz，不污染主資料）
    fun snoozes(c: Context): JSONArray =
        try { JSONArray(sp(c).getString("snz", "[]")) } catch (e: Exception) { JSONArray() }
    private fun saveSnoozes(c: Context, arr: JSONArray) {
        sp(c).edit().putString("snz", arr.toString()).apply()
    }
    fun addSnooze(c: Context, at: Long, alarm: JSONObject) {
        val arr = snoozes(c); arr.put(JSONObject().put("at", at).put("alarm", alarm)); saveSnoozes(c, arr)
    }
    fun removeSnooze(c: Context, at: Long) {
        val old = snoozes(c); val arr = JSONArray()
        // Every entry whose "at" equals the given time is dropped. An entry without "at" reads as
        // 0 through optLong.
        for (i in 0 until old.length()) { val o = old.optJSONObject(i) ?: continue; if (o.optLong("at") != at) arr.put(o) }
        saveSnoozes(c, arr)
    }
    fun clearSnoozes(c: Context) = saveSnoozes(c, JSONArray())
}
