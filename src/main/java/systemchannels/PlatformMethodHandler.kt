/*
 * Handles platform-channel calls that set the Activity's orientation, its system UI visibility
 * flags and its bar styling. onMethodCall casts the held secondary object to an Activity and
 * parses the arguments through PlatformBridge helpers. It turns the parsed mode or overlay list
 * into systemUiVisibility bits and replies with success, notImplemented or an error. ChromeStyle
 * carries the parsed style, and applyStyle writes only its non-null colors and flags. The file
 * also defines the overlay enum, a numbered config snapshot and a JSON key-event channel sender.
 */
@file:Suppress("DEPRECATION")

package systemchannels

import android.app.Activity
import android.view.View
import app.bridge.MessageChannel
import app.bridge.PlatformBridge
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult
import channels.JsonCodec
import channels.Messenger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * These layout bits are part of every flag set computed below and let content lay out behind the
 * system bars.
 */
private const val LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
private const val HIDE_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

/** Kind 3: the "flutter/platform" handler; it applies SystemChrome calls to the Activity kept in `bridge.secondary`. */
class PlatformMethodHandler(private val bridge: PlatformBridge, kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // secondary must hold an Activity; otherwise the cast throws ClassCastException, which
        // neither catch clause handles.
        val activity = bridge.secondary as Activity
        val decorView = activity.window.decorView
        try {
            when (call.method) {
                "SystemChrome.setPreferredOrientations" ->
                    activity.requestedOrientation = PlatformBridge.parseDeviceOrientations(bridge, call.arguments as JSONArray)
                "SystemChrome.setEnabledSystemUIMode" ->
                    decorView.systemUiVisibility = uiModeFlags(PlatformBridge.parseSystemUiMode(bridge, call.arguments as String))
                "SystemChrome.setEnabledSystemUIOverlays" ->
                    decorView.systemUiVisibility = overlayFlags(PlatformBridge.parseSystemUiOverlays(bridge, call.arguments as JSONArray))
                "SystemChrome.setSystemUIOverlayStyle" ->
                    applyStyle(activity, PlatformBridge.parseSystemChromeStyle(bridge, call.arguments as JSONObject))
                else -> return result.notImplemented()
            }
            // Reached only for a recognized method, because the else branch returns after
            // notImplemented.
            result.success(null)
        } catch (error: JSONException) {
            // Bad JSON arguments become an error reply carrying the exception message.
            result.error(null, "error", error.message)
        } catch (error: NoSuchFieldException) {
            // A NoSuchFieldException thrown during parsing gets the same error reply.
            result.error(null, "error", error.message)
        }
    }

    /**
     * Modes 1 to 3 hide both bars; 2 adds immersive and 3 adds sticky immersive. Any other value
     * keeps only the layout bits, so the bars show.
     */
    private fun uiModeFlags(mode: Int): Int = when (mode) {
        1 -> LAYOUT_FLAGS or HIDE_BARS
        2 -> LAYOUT_FLAGS or HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE
        3 -> LAYOUT_FLAGS or HIDE_BARS or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        else -> LAYOUT_FLAGS
    }

    /** Bars start hidden; each overlay listed is shown again. No overlay at all means sticky immersive. */
    private fun overlayFlags(overlays: List<*>): Int {
        // Example: [TOP_OVERLAYS] clears FULLSCREEN, which shows the status bar and leaves
        // navigation hidden. An empty list keeps both bars hidden and adds sticky immersive.
        var flags = LAYOUT_FLAGS or HIDE_BARS
        if (overlays.isEmpty()) flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        for (overlay in overlays) {
            // Any entry other than TOP_OVERLAYS, BOTTOM_OVERLAYS included, clears both the
            // navigation-hide bit and the sticky bit.
            flags = flags and (if (overlay == UiOverlay.TOP_OVERLAYS) View.SYSTEM_UI_FLAG_FULLSCREEN
            else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        }
        return flags
    }

    private fun applyStyle(activity: Activity, style: ChromeStyle) {
        val window = activity.window
        // Starting from the current flags keeps the unrelated visibility bits while the brightness
        // bits change.
        var flags = window.decorView.systemUiVisibility
        flags = withIconBrightness(flags, style.statusBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        flags = withIconBrightness(flags, style.systemNavigationBarIconBrightness, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        window.decorView.systemUiVisibility = flags
        // A null field was not sent, so the window's current value stays as it is.
        style.statusBarColor?.let { window.statusBarColor = it }
        style.systemNavigationBarColor?.let { window.navigationBarColor = it }
        style.systemNavigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        style.systemStatusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
        style.systemNavigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
    }

    /** Dark icons (2) set the light-bar flag, light icons (1) clear it, 0 leaves it. */
    private fun withIconBrightness(flags: Int, brightness: Int, lightBarFlag: Int): Int = when (brightness) {
        2 -> flags or lightBarFlag
        1 -> flags and lightBarFlag.inv()
        else -> flags
    }
}

/** Only the fields that were sent are set: colors and booleans stay null, brightness 0. */
class ChromeStyle {
    @JvmField var statusBarColor: Int? = null
    @JvmField var statusBarIconBrightness = 0
    @JvmField var systemStatusBarContrastEnforced: Boolean? = null
    @JvmField var systemNavigationBarColor: Int? = null
    @JvmField var systemNavigationBarIconBrightness = 0
    @JvmField var systemNavigationBarDividerColor: Int? = null
    @JvmField var systemNavigationBarContrastEnforced: Boolean? = null
}

enum class UiOverlay(@JvmField val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom"),
}

/** One configuration sent to the framework, numbered by generation. */
class ConfigSnapshot(@JvmField val generation: Int)

/** Sends key events to the framework on its "flutter/keyevent" channel, as JSON. */
class KeyEventSender(messenger: Messenger) {
    @JvmField val channel = MessageChannel(messenger, "flutter/keyevent", JsonCodec, null)
}
