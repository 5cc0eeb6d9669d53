package cm.ict4u.zbilling.net.pos.ui.pos

import android.content.Context
import android.content.SharedPreferences

import kotlin.text.trim

/**
 * Remembers the labels used on previous holds as a label → use-count map
 * in SharedPreferences, so they can be offered again as suggestions.
 */
class HoldLabelStore(context: Context) {

    /**
     * Each label is its own preference key, holding its use count as an Int.
     */
    private val prefs = context.applicationContext.getSharedPreferences("hold_labels", Context.MODE_PRIVATE)

    /** Most frequently used labels first, ties in label order. */
    fun top(limit: Int = MAX_SUGGESTIONS): List<String> =
        prefs.all
            .mapNotNull { (label, count) -> (count as? Int)?.let { label to it } }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(limit)
            .map { it.first }

    fun record(label: String?) {
        // Trimming makes " Table 4 " and "Table 4" share one count.
        val clean = label?.trim().orEmpty()
        if (clean.isEmpty()) return
        // apply() writes asynchronously; recording a label for the third time stores 3.
        prefs.edit().putInt(clean, prefs.getInt(clean, 0) + 1).apply()
    }

    private companion object {
        const val MAX_SUGGESTIONS = 12
    }
}
