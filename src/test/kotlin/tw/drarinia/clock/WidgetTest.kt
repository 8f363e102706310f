/*
 * Drives the two clock widget providers and their theme picker through a shadow AppWidgetManager.
 * WTheme stores a theme number per widget id. An update chooses a layout for each widget's theme
 * and colours the background and text from WTheme's palettes. Deleting a widget drops only that
 * widget's theme. Picking a theme in ClockWidgetConfig stores it, redraws the widget at once, and
 * finishes with RESULT_OK.
 */
package tw.drarinia.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    /**
     * Views are recreated on every update, so the root tag always names the layout that was
     * applied last.
     */
    private val widgets = shadowOf(mgr).apply { setAlwaysRecreateViewsDuringUpdate(true) }

    /**
     * The provider info is registered so the manager can tie the widget id to its provider.
     */
    private fun widget(p: Class<out AppWidgetProvider>, layout: Int) = widgets.createWidget(p, layout).also {
        widgets.putWidgetInfo(it, AppWidgetProviderInfo().apply { provider = ComponentName(app, p) })
    }
    // RemoteViews.apply tags the root that it inflates with the layout's id.
    private fun layoutOf(id: Int) = widgets.getViewFor(id).getTag(Resources.getSystem().getIdentifier("widget_frame", "id", "android"))
    /**
     * The pixel at (8, 8) of the root's bitmap background stands for its fill colour.
     */
    private fun bgColour(v: View) = (v.findViewById<View>(R.id.root)!!.background as BitmapDrawable).bitmap.getPixel(8, 8)
    // The widget host sends its broadcasts to the one provider that owns the widget.
    private fun send(p: AppWidgetProvider, action: String, id: Int) =
        p.onReceive(app, Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

    @Test fun updateDrawsEachWidgetInItsTheme() {
        val a = widget(AnalogWidget::class.java, R.layout.widget_analog_t0)
        val d = widget(DigitalWidget::class.java, R.layout.widget_digital)
        WTheme.set(app, a, 3); WTheme.set(app, d, 12)
        send(AnalogWidget(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, a)
        send(DigitalWidget(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, d)
        // Theme 3 selects widget_analog_t3, while digital theme 12 selects widget_digital_old.
        assertEquals(R.layout.widget_analog_t3, layoutOf(a))
        assertEquals(WTheme.PV[3], bgColour(widgets.getViewFor(a)))
        assertNotNull(widgets.getViewFor(a).findViewById(R.id.a_clock))
        assertEquals(R.layout.widget_digital_old, layoutOf(d))
        val v = widgets.getViewFor(d)
        assertEquals(WTheme.PV[12], bgColour(v))
        // The time text takes its colour from the TX palette and the date from AC.
        assertEquals(WTheme.TX[12], v.findViewById<TextView>(R.id.d_time)!!.currentTextColor)
        assertEquals(WTheme.AC[12], v.findViewById<TextView>(R.id.d_date)!!.currentTextColor)
    }

    @Test fun deleteDropsStoredThemes() {
        val a = widget(AnalogWidget::class.java, R.layout.widget_analog_t0)
        // Widget a + 1 gets a theme too, to show that a delete touches only the given id.
        WTheme.set(app, a, 5); WTheme.set(app, a + 1, 6)
        send(AnalogWidget(), AppWidgetManager.ACTION_APPWIDGET_DELETED, a)
        // A deleted theme reads back as 0.
        assertEquals(0, WTheme.get(app, a))
        assertEquals(6, WTheme.get(app, a + 1))
    }

    @Test fun configWithoutWidgetIdFinishes() {
        // With no widget id in its intent, the config screen finishes at once.
        assertTrue(Robolectric.buildActivity(ClockWidgetConfig::class.java).setup().get().isFinishing)
    }

    @Test fun pickingThemeStoresRedrawsAndKeepsWidget() {
        val a = widget(AnalogWidget::class.java, R.layout.widget_analog_t0)
        val act = Robolectric.buildActivity(ClockWidgetConfig::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a)).setup().get()
        (findText(act.window.decorView, WTheme.NAMES[7])!!.parent as View).performClick()
        assertEquals(7, WTheme.get(app, a))
        // The widget is redrawn with the t7 layout as soon as the theme is picked.
        assertEquals(R.layout.widget_analog_t7, layoutOf(a))
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // The result carries the widget id back to the widget host.
        assertEquals(a, shadowOf(act).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }
}
