package fonts

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.FontRequest
import emoji.FontMetadataLoader
import emoji.MetadataRepoLoader

class FontConfig(@JvmField val loader: MetadataRepoLoader)

object FontConfigs {
    /** A config for the system's emoji font provider, or null with no context or no such provider. */
    fun create(context: Context?): FontConfig? {
        // Only providers in system apps count. The first one supplies the authority and package
        // for the font request.
        val provider = context?.packageManager?.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            ?.firstOrNull { it.providerInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }?.providerInfo ?: return null
        return FontConfig(FontMetadataLoader(context, FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font")))
    }
}
