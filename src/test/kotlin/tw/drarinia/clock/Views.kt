package tw.drarinia.clock

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The first view under v, in layout order, that shows this text. */
fun findText(v: View, text: CharSequence): TextView? = if (v is TextView && v.text == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), text) } }
