package quickactions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import app.bridge.PlatformBridge
import channels.MessageHandler
import channels.ReplyTarget

/**
 * The quick-actions api on a bridge made with `PlatformBridge(Context, kind)`: kind 0 answers the shortcut type that
 * launched the Activity kept in `api.secondary`, 1 publishes the shortcut items [type, localizedTitle, icon] as dynamic
 * shortcuts that open the app's launch activity, 2 removes them.
 * Answers are [result], or [code, message, details] when the call fails.
 */
class QuickActionsHandler(@JvmField val api: PlatformBridge, @JvmField val kind: Int) : MessageHandler {
    override fun receive(message: Any?, reply: ReplyTarget) {
        val context = api.primary as Context
        val result = try {
            when (kind) {
                // Null without an activity, or when the launch intent carries no shortcut type.
                0 -> (api.secondary as Activity?)?.intent?.getStringExtra(EXTRA_ACTION)
                1 -> {
                    // The arguments arrive as a list whose first element is the item list.
                    val items = (message as List<*>)[0] as List<*>
                    // setDynamicShortcuts replaces every earlier dynamic shortcut with these
                    // items.
                    context.getSystemService(ShortcutManager::class.java)!!.setDynamicShortcuts(items.map { shortcut(context, it as List<*>) })
                    null
                }
                else -> {
                    context.getSystemService(ShortcutManager::class.java)!!.removeAllDynamicShortcuts()
                    null
                }
            }
        } catch (error: RuntimeException) {
            // A failure replies with the exception's class name and text. details is always null.
            return reply.reply(listOf(error.javaClass.simpleName, error.toString(), null))
        }
        // A success wraps the result, null included, in a one-element list.
        reply.reply(listOf(result))
    }

    private fun shortcut(context: Context, item: List<*>): ShortcutInfo {
        val type = item[0] as String
        // The type is both the shortcut id and the EXTRA_ACTION that kind 0 later reads back from
        // the launch intent. ACTION_RUN is set on that intent.
        val builder = ShortcutInfo.Builder(context, type)
            .setShortLabel(item[1] as String)
            .setIntent(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.setAction(Intent.ACTION_RUN).putExtra(EXTRA_ACTION, type))
        // A missing or unknown drawable name gives id 0, and the shortcut then has no icon.
        val icon = context.resources.getIdentifier(item[2] as String? ?: "", "drawable", context.packageName)
        if (icon != 0) builder.setIcon(Icon.createWithResource(context, icon))
        return builder.build()
    }

    companion object {
        /** The launch intent's extra that carries the shortcut type. */
        const val EXTRA_ACTION = "quickactions.action"
    }
}
