/*
 * Draws the digital widget. Each id's stored theme picks a layout through its style. That theme's
 * background resource, time color and date color are then applied, and a tap opens WTheme.open.
 */
package tw.drarinia.clock

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

// 數位小工具：版型跟著樣式走，再疊配色。
class DigitalWidget : AppWidgetProvider() {
    companion object {
        fun update(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val t = WTheme.get(ctx, id)
            // The layout is indexed by style, not by theme, so themes that share a style share a
            // layout and differ only in colors.
            val rv = RemoteViews(ctx.packageName, WTheme.DIGITAL[WTheme.STYLE_OF[t]])
            rv.setInt(R.id.root, "setBackgroundResource", WTheme.BG_RES[t])
            rv.setTextColor(R.id.d_time, WTheme.TX[t])
            rv.setTextColor(R.id.d_date, WTheme.AC[t])
            rv.setOnClickPendingIntent(R.id.root, WTheme.open(ctx))
            mgr.updateAppWidget(id, rv)
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) update(ctx, mgr, id)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) = WTheme.drop(ctx, ids)
}
