/*
 * Lets the user choose a theme for a widget. onCreate reads the widget id and builds a scrolling
 * list grouped by WTheme.STYLES. Each group has one round swatch per theme whose STYLE_OF matches
 * it, and the current theme gets a thicker ring and a bold name. Tapping a swatch calls pick,
 * which stores the theme, redraws the widget through the provider that owns it, and returns
 * RESULT_OK.
 */
package tw.drarinia.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ClockWidgetConfig : Activity() {
    private var wid = 0
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Canceled is set first so that backing out, or finishing early below, reports failure to
        // the widget host.
        setResult(RESULT_CANCELED)
        wid = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }
        // Density converts dp values to pixels; for example, 16 dp at density 2.0 gives 32 px.
        val d = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (14 * d).toInt(), (16 * d).toInt(), (10 * d).toInt())
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.w_pick); textSize = 18f; setTypeface(null, Typeface.BOLD)
            setPadding((4 * d).toInt(), 0, 0, (6 * d).toInt())
        })
        val cur = WTheme.get(this, wid)
        // Themes are scanned once per style, so each theme is listed under the heading its
        // STYLE_OF index names.
        for (s in WTheme.STYLES.indices) {
            root.addView(TextView(this).apply {
                text = WTheme.STYLES[s]; textSize = 14f; setTextColor(0xFF777777.toInt())
                setPadding((4 * d).toInt(), (10 * d).toInt(), 0, (2 * d).toInt())
            })
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            root.addView(row)
            for (i in WTheme.NAMES.indices) {
                if (WTheme.STYLE_OF[i] != s) continue
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    setPadding((6 * d).toInt(), (4 * d).toInt(), (6 * d).toInt(), (4 * d).toInt())
                    addView(View(this@ClockWidgetConfig).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // A 5 dp stroke marks the current theme and a 3 dp stroke marks the
                            // others. The fill is the preview color PV and the ring is the accent
                            // AC.
                            setColor(WTheme.PV[i]); setStroke(((if (i == cur) 5 else 3) * d).toInt(), WTheme.AC[i])
                        }
                    }, LinearLayout.LayoutParams((46 * d).toInt(), (46 * d).toInt()))
                    addView(TextView(this@ClockWidgetConfig).apply {
                        text = WTheme.NAMES[i]; textSize = 12f; gravity = Gravity.CENTER
                        setPadding(0, (3 * d).toInt(), 0, 0)
                        if (i == cur) setTypeface(null, Typeface.BOLD)
                    })
                    setOnClickListener { pick(i) }
                })
            }
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun pick(t: Int) {
        WTheme.set(this, wid, t)
        val mgr = AppWidgetManager.getInstance(this)
        val p = mgr.getAppWidgetInfo(wid)?.provider
        // Any other provider, including null when the info lookup fails, falls back to the digital
        // layout.
        if (p?.className == AnalogWidget::class.java.name) AnalogWidget.update(this, mgr, wid)
        else DigitalWidget.update(this, mgr, wid)
        // Returning the widget id with RESULT_OK tells the host that configuration finished.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid))
        finish()
    }
}
