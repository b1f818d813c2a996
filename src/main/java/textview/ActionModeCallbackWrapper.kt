/*
 * Wraps an action-mode callback and passes its callbacks straight through. On API 26 and 27 only,
 * it first replaces the menu's process-text items. Small helpers also read the text layout and
 * metric settings of a TextView, and the decimal symbols of a locale.
 */
package textview

import android.content.Intent
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.text.PrecomputedText
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import java.util.Locale

/** Forwards to [wrapped]; on API 26-27 it also rebuilds the menu's process-text entries. */
class ActionModeCallbackWrapper(@JvmField val wrapped: ActionMode.Callback, private val textView: TextView) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = wrapped.onCreateActionMode(mode, menu)

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The menu is rebuilt before delegating, so the wrapped callback sees the new items.
        if (Build.VERSION.SDK_INT in 26..27) recomputeProcessTextItems(menu)
        return wrapped.onPrepareActionMode(mode, menu)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = wrapped.onActionItemClicked(mode, item)

    override fun onDestroyActionMode(mode: ActionMode) = wrapped.onDestroyActionMode(mode)

    private fun recomputeProcessTextItems(menu: Menu) {
        // Walking backwards means removing an item never shifts the indices still to visit.
        for (i in menu.size() - 1 downTo 0) {
            val item = menu.getItem(i)
            // removeItemAt is reached by reflection because Menu does not declare it; a menu class
            // without it throws NoSuchMethodException.
            if (item.intent?.action == Intent.ACTION_PROCESS_TEXT) menu.javaClass.getMethod("removeItemAt", Int::class.java).invoke(menu, i)
        }
        val packageManager = textView.context.packageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        // The text is marked read-only unless the view is an enabled text editor.
        val readOnly = !(textView.onCheckIsTextEditor() && textView.isEnabled)
        // Each activity handling text/plain process-text gets an item ordered 100 plus its index,
        // with an intent aimed explicitly at that activity.
        packageManager.queryIntentActivities(intent, 0).forEachIndexed { index, info ->
            menu.add(Menu.NONE, Menu.NONE, 100 + index, info.loadLabel(packageManager))
                .setIntent(
                    Intent(intent)
                        .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name),
                )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }
}

object LocaleSymbolsHelper {
    fun getSymbols(locale: Locale): DecimalFormatSymbols = DecimalFormatSymbols.getInstance(locale)
}

/** Break strategy and hyphenation frequency, with the platform defaults (1) below API 23. */
object TextViewLayoutHelper {
    fun getBreakStrategy(textView: TextView): Int = if (Build.VERSION.SDK_INT >= 23) textView.breakStrategy else 1

    fun getHyphenationFrequency(textView: TextView): Int = if (Build.VERSION.SDK_INT >= 23) textView.hyphenationFrequency else 1
}

/** The API 28 text-metrics calls. */
object TextViewMetricsHelper {
    fun getTextMetricsParams(textView: TextView): PrecomputedText.Params = textView.textMetricsParams

    fun getDigitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings

    fun setFirstBaselineToTopHeight(textView: TextView, px: Int) {
        textView.firstBaselineToTopHeight = px
    }
}
