/*
 * Draws the analog widget. The theme stored for each widget id selects an analog layout, and the
 * root is wired to the WTheme.open tap action. Deleted ids are handed to WTheme.drop.
 */
package tw.drarinia.clock

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

// 類比表盤小工具
class AnalogWidget : AppWidgetProvider() {
    companion object {
        /**
         * ClockWidgetConfig also calls this directly after a theme pick.
         */
        fun update(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val t = WTheme.get(ctx, id)
            val rv = RemoteViews(ctx.packageName, WTheme.ANALOG[t])
            rv.setOnClickPendingIntent(R.id.root, WTheme.open(ctx))
            mgr.updateAppWidget(id, rv)
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) update(ctx, mgr, id)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) = WTheme.drop(ctx, ids)
}
