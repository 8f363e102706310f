/*
 * Keeps a theme index for each home-screen widget and provides parallel per-theme tables: names,
 * style family, colors, background drawables and analog layouts. Every theme-indexed table has 14
 * entries in the same order, so index t picks one consistent look. STYLE_OF[t] gives the family
 * index used with STYLES and DIGITAL. Choices are stored in the private "cw" preferences under "t"
 * plus the widget id.
 */
package tw.drarinia.clock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 元件「獨立換裝」——每顆 widget(appWidgetId) 各自記主題。
 *
 *  14 款 = 4 個風格族（STYLE_OF 對應）：
 *   0 可愛：t0 櫻花粉 t1 薰衣草 t2 蜜桃橘 t3 薄荷綠 t4 海洋藍 t5 夜間黑
 *   1 科技：t6 科技藍 t7 科技綠 t8 科技紫
 *   2 透明：t9 白霧 t10 煙黑 t11 霧粉
 *   3 古代：t12 宣紙朱紅 t13 墨金
 *  每款 = 一張背景 + 一個 analog 版面。*/
object WTheme {

    // 4 個風格族
    val STYLES = arrayOf("可愛", "科技", "透明", "古代")
    /**
     * The order here fixes the index used by every other table and by stored choices, so
     * reordering changes what existing widgets show.
     */
    val NAMES = arrayOf("櫻花粉","薰衣草","蜜桃橘","薄荷綠","海洋藍","夜間黑",
                        "科技藍","科技綠","科技紫",
                        "白霧","煙黑","霧粉","宣紙朱紅","墨金")
    /**
     * Maps each theme to a family 0..3. A new theme must be added to this and every other 14-entry
     * table together.
     */
    val STYLE_OF = intArrayOf(0,0,0,0,0,0, 1,1,1, 2,2,2, 3,3)
    // 每款的文字色
    val TX = intArrayOf(0xFF5B3A4A.toInt(),0xFF3B2F5C.toInt(),0xFF5C3A22.toInt(),0xFF1F4D3F.toInt(),0xFF1D3D5C.toInt(),
                        0xFFF2F2F7.toInt(), 0xFF00E5FF.toInt(),0xFF39FF88.toInt(),0xFFC77DFF.toInt(),
                        0xFFFFFFFF.toInt(),0xFFFFFFFF.toInt(),0xFFFFFFFF.toInt(), 0xFF2B1B10.toInt(),0xFFE8C778.toInt())
    /**
     * Another per-theme color table, in the same 14-entry order as TX and PV.
     */
    val AC = intArrayOf(0xFFF06595.toInt(),0xFF8A6CF0.toInt(),0xFFF2733A.toInt(),0xFF1FA886.toInt(),0xFF2F86D6.toInt(),0xFFFF8FAB.toInt(), 0xFFFFFFFF.toInt(),0xFFFFFFFF.toInt(),0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(),0xFFFFD6E5.toInt(),0xFFFFFFFF.toInt(), 0xFFB3261E.toInt(),0xFFC9A24B.toInt())
    // 每款的裝飾色
    val PV = intArrayOf(0xFFFFE9F1.toInt(),0xFFEFE9FF.toInt(),0xFFFFEEDE.toInt(),0xFFE1F8EF.toInt(),0xFFE3F1FD.toInt(),0xFF1E1E26.toInt(), 0xFF0B1020.toInt(),0xFF07140D.toInt(),0xFF120A22.toInt(), 0xFF9AA7B8.toInt(),0xFF3A3A44.toInt(),0xFFE889AB.toInt(), 0xFFEFDFB8.toInt(),0xFF1B1612.toInt())
    /**
     * These getters build a new array on every access.
     */
    val BG_RES: IntArray get() = intArrayOf(R.drawable.widget_bg_t0,R.drawable.widget_bg_t1,R.drawable.widget_bg_t2,R.drawable.widget_bg_t3,
        R.drawable.widget_bg_t4,R.drawable.widget_bg_t5,R.drawable.widget_bg_t6,R.drawable.widget_bg_t7,
        R.drawable.widget_bg_t8,R.drawable.widget_bg_t9,R.drawable.widget_bg_t10,R.drawable.widget_bg_t11,
        R.drawable.widget_bg_t12,R.drawable.widget_bg_t13)
    val ANALOG: IntArray get() = intArrayOf(R.layout.widget_analog_t0,R.layout.widget_analog_t1,R.layout.widget_analog_t2,R.layout.widget_analog_t3,
        R.layout.widget_analog_t4,R.layout.widget_analog_t5,R.layout.widget_analog_t6,R.layout.widget_analog_t7,
        R.layout.widget_analog_t8,R.layout.widget_analog_t9,R.layout.widget_analog_t10,R.layout.widget_analog_t11,
        R.layout.widget_analog_t12,R.layout.widget_analog_t13)
    // 4 款數位版型：常規 / 科技 / 透明 / 古代
    val DIGITAL: IntArray get() = intArrayOf(R.layout.widget_digital, R.layout.widget_digital_tech,
        R.layout.widget_digital_glass, R.layout.widget_digital_old)

    /**
     * get clamps any stored value into 0..13, so an out-of-range entry shows as the first or last
     * theme. set writes t without checking it, and drop removes several ids in one edit.
     */
    private fun p(c: Context) = c.getSharedPreferences("cw", Context.MODE_PRIVATE)

    /** 單顆元件目前的主題（未設定 = 0）。 */
    fun get(c: Context, id: Int): Int = p(c).getInt("t$id", 0).coerceIn(0, NAMES.size - 1)

    /** 只換這一顆。 */
    fun set(c: Context, id: Int, t: Int) { p(c).edit().putInt("t$id", t).apply() }

    /** 清掉這些元件的主題記憶。 */
    fun drop(c: Context, ids: IntArray) { p(c).edit().apply { for (i in ids) remove("t$i") }.apply() }

    /** 開啟主畫面。 */
    fun open(c: Context): PendingIntent = PendingIntent.getActivity(
        c, 7, Intent(c, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
