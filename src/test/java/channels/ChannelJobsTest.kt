/*
 * Drives the app's channel handlers through a fake engine under Robolectric. Each test registers
 * handlers on Engine or builds a sender over it. It then pushes encoded bytes in through deliver
 * and decodes the single reply, or it inspects the sends Engine recorded. The handlers map and the
 * sent list are shared by everything built in one test, and a handler must be registered on a
 * channel before deliver is called for it. The call and ask helpers encode with a codec, deliver
 * and decode, so assertions compare decoded values or their JSON text.
 */
package channels

import android.app.Activity
import android.content.*
import android.content.pm.ShortcutManager
import android.net.http.SslCertificate
import android.view.*
import android.view.KeyEvent.*
import app.bridge.*
import app.bridge.PlatformBridge.*
import app.dispatch.DispatchRunnable
import app.tasks.TaskDispatcher
import channel.*
import clients.*
import com.bumptech.glide.*
import engine.*
import events.EventSink
import java.nio.ByteBuffer
import java.util.Date
import keyboard.KeyCodes
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import quickactions.*
import settings.ConfigQueue
import systemchannels.*
import webview.*

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /** Plays the engine: keeps handlers, delivers bytes to them, records sends. */
    class Engine : EngineMessenger {
        /**
         * Keyed by channel name. Clearing a handler leaves a null value under its key, which is
         * why failingHandlersAndNullApi filters out null values instead of reading the key set.
         */
        val handlers = HashMap<String, IncomingHandler?>()
        /**
         * Sends in order. The third element is the reply callback, which a test can invoke later
         * to play the engine's answer to that send.
         */
        val sent = ArrayList<Triple<String, ByteBuffer?, RawReply?>>()

        override fun setMessageHandler(channel: String, handler: IncomingHandler?) { handlers[channel] = handler }
        override fun send(channel: String, message: ByteBuffer?, callback: RawReply?) { sent += Triple(channel, message, callback) }
        /**
         * Runs the handler synchronously and collects every reply. single() fails the test unless
         * exactly one reply arrived before onMessage returned, and !! fails if the channel has no
         * handler.
         */
        fun deliver(channel: String, message: ByteBuffer?) = ArrayList<ByteBuffer?>().also { handlers[channel]!!.onMessage(message) { answer -> it += answer } }.single()
    }

    val context = RuntimeEnvironment.getApplication()
    val engine = Engine()
    // The codec for channels whose values are encoded as binary rather than JSON; codecRoundTrips
    // shows which value types it must carry.
    val standard = DefaultCodec(0)
    // Channel-name prefixes; a test appends the method name to get the full channel.
    val qa = "dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi."
    val ssl = "dev.flutter.pigeon.webview_flutter_android.SslCertificate."
    // Lazy, so PlatformBridge(engine) is built only in tests that read bridge.
    val bridge by lazy { PlatformBridge(engine) }
    // Collects the booleans that handleEvent passes to its callbacks, in arrival order.
    val handled = ArrayList<Boolean>()

    // Wraps method and args in a JSON method-call object on flutter/platform unless another
    // channel is given. The tests expect the decoded reply as text: a one-element array on
    // success, a three-element array on error, and "null" for an unknown method.
    fun call(method: String, args: Any?, channel: String = "flutter/platform") =
        JsonCodec.decodeMessage(engine.deliver(channel, JsonCodec.encodeMessage(JSONObject().put("method", method).put("args", args)))).toString()

    // Replies on these channels decode to lists: a one-element list holding the result, or an
    // error list whose first element is the error code.
    fun ask(channel: String, codec: MessageCodec, message: Any?) = codec.decodeMessage(engine.deliver(channel, codec.encodeMessage(message))) as List<*>

    fun names(vararg names: String) = JSONArray(names.toList())

    // Decodes the JSON body of the send at index, as recorded by Engine.send.
    fun sentKey(index: Int) = JsonCodec.decodeMessage(engine.sent[index].second) as JSONObject

    @Test fun platformChannel() {
        // The activity is started and set as secondary so the orientation request has an activity
        // to change.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { bridge.secondary = it }
        assertEquals("[null]", call("SystemChrome.setPreferredOrientations", names("DeviceOrientation.landscapeLeft")))
        assertEquals(0, activity.requestedOrientation)
        assertEquals("""["error","No such SystemUiMode: x",null]""", call("SystemChrome.setEnabledSystemUIMode", "x"))
        assertEquals("null", call("SystemChrome.unknown", null))
    }

    // Expected results: an empty list gives -1, landscapeLeft with landscapeRight gives 11, and
    // landscapeLeft with portraitUp gives 0.
    @Test fun parseStatics() {
        fun orientations(vararg names: String) = parseDeviceOrientations(bridge, JSONArray(names.map { "DeviceOrientation.$it" }))
        assertEquals(listOf(-1, 11, 0), listOf(orientations(), orientations("landscapeLeft", "landscapeRight"), orientations("landscapeLeft", "portraitUp")))
        assertEquals(3, parseSystemUiMode(bridge, "SystemUiMode.immersiveSticky"))
        assertEquals(listOf(UiOverlay.BOTTOM_OVERLAYS, UiOverlay.TOP_OVERLAYS), parseSystemUiOverlays(bridge, names("SystemUiOverlay.bottom", "SystemUiOverlay.top")))
        val style = parseSystemChromeStyle(bridge, JSONObject("""{"statusBarColor":255,"systemNavigationBarIconBrightness":"Brightness.dark"}"""))
        // An absent color stays null, but the absent status-bar icon brightness reads 0.
        assertEquals(listOf(255, 0, 2, null), style.run { listOf(statusBarColor, statusBarIconBrightness, systemNavigationBarIconBrightness, systemNavigationBarColor) })
    }

    @Test fun quickActionsChannels() {
        val launcher = ComponentName(context, Activity::class.java)
        // Registers a launcher activity in the shadow package manager so that the shortcut built
        // later resolves to that component.
        shadowOf(context.packageManager).run { addActivityIfNotPresent(launcher); addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) }
        val api = PlatformBridge(context, 0).apply { secondary = Robolectric.buildActivity(Activity::class.java).get() }
        setUpQuickActionsChannel(engine, api)
        assertEquals(listOf(null), ask(qa + "getLaunchAction", QuickActionsCodec, null))
        api.secondary = Robolectric.buildActivity(Activity::class.java, Intent().putExtra(QuickActionsHandler.EXTRA_ACTION, "search")).get()
        assertEquals(listOf("search"), ask(qa + "getLaunchAction", QuickActionsCodec, null))
        // [[item]]: record 128, then [type, title, icon].
        val items = byteArrayOf(12, 1, 12, 1, -128) + standard.encodeMessage(listOf("search", "Search", null))!!.array()
        assertEquals(listOf(null), QuickActionsCodec.decodeMessage(engine.deliver(qa + "setShortcutItems", ByteBuffer.wrap(items))))
        val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
        // The shortcut keeps the title as its short label and launches the registered launcher
        // activity.
        assertEquals(listOf("Search", launcher), shortcuts.dynamicShortcuts.single().run { listOf(shortLabel, intent!!.component) })
        ask(qa + "clearShortcutItems", QuickActionsCodec, null)
        assertEquals(0, shortcuts.dynamicShortcuts.size)
    }

    @Test fun onMessage() {
        // Echoes the received message back wrapped in a list, so the reply to "hi" is ["hi"].
        MessageChannel(engine, "basic", standard, null).setMessageHandler { message, reply -> reply.reply(listOf(message)) }
        assertEquals(listOf("hi"), ask("basic", standard, "hi"))
    }

    @Test fun handleEvent() {
        PlatformBridge(KeyEventSender(engine)).handleEvent(KeyEvent(ACTION_UP, KEYCODE_A)) { handled += it }
        assertEquals("flutter/keyevent", engine.sent.single().first)
        // A key-up of KEYCODE_A is sent as type keyup with character a and the raw key code.
        assertEquals(listOf("keyup", "a", KEYCODE_A), sentKey(0).run { listOf(get("type"), get("character"), get("keyCode")) })
        // Plays the engine's answer to that send; its handled flag reaches the callback given to
        // handleEvent.
        engine.sent[0].third!!.send(JsonCodec.encodeMessage(mapOf("handled" to true)))
        assertEquals(listOf(true), handled)
    }

    @Test fun settingsReply() {
        val snapshot = ConfigSnapshot(1)
        val queue = ConfigQueue().apply { queue += snapshot }
        // The reply callback given to send is a bridge holding the queue and the snapshot.
        MessageChannel(engine, "flutter/settings", JsonCodec, null).send(mapOf("textScaleFactor" to 1), PlatformBridge(16, queue, snapshot))
        // Any answer, even null, removes the snapshot from the queue, leaving it empty.
        engine.sent.single().third!!.send(null)
        assertEquals(0, queue.queue.size)
    }

    @Test fun bridgeListener() {
        val holder = ClientHolder(EventClient())
        val events = ArrayList<Any?>()
        // Building the bridge registers a listener on the holder's client that forwards each event
        // to the sink.
        PlatformBridge(holder, EventSink { events += it })
        holder.client.listeners.single().onEvent("ping")
        assertEquals(listOf("ping"), events)
    }

    @Test fun sslCertificateChannels() {
        val registrar = ProxyApiRegistrar(engine)
        BaseOperation.setUpSslCertificateApi(engine, SslCertificateApi(registrar))
        // The platform constructor takes issuedTo, issuedBy, notBefore and notAfter in that order.
        // So IssuedBy answers CN=by, ValidNotAfter answers 2000, ValidNotBefore answers 1000, and
        // X509Certificate answers null.
        val answers = listOf("IssuedBy", "IssuedTo", "ValidNotAfterMsSinceEpoch", "ValidNotBeforeMsSinceEpoch", "X509Certificate")
            .map { ask(ssl + "get" + it, registrar.getCodec(), listOf(SslCertificate("CN=to", "CN=by", Date(1000), Date(2000)))).single() }
        assertEquals(listOf("CN=by", "CN=to", 2000L, 1000L, null), answers)
    }

    @Test fun webViewRequests() {
        val registrar = ProxyApiRegistrar(engine)
        val proxy = WebViewClientProxy(WebViewClientApi(registrar))
        // The last argument selects the job: kind 3 sends onReceivedClientCertRequest and kind 4
        // sends requestLoading.
        for (kind in 3..4) DispatchRunnable(proxy, null, null, kind).run()
        assertEquals(listOf("onReceivedClientCertRequest", "requestLoading"), engine.sent.map { it.first.substringAfterLast('.') })
        // The first message decodes to the proxy followed by the two null arguments given to the
        // runnable.
        assertEquals(listOf(proxy, null, null), registrar.getCodec().decodeMessage(engine.sent[0].second))
    }

    @Test fun synthesizedKeyUp() {
        DispatchRunnable(keyboard.KeyEventSender(engine), KeyCodes(0x70004, 0x61), KeyEvent(0, 1234, ACTION_DOWN, 0, 0), 6).run()
        val (channel, data) = engine.sent.single()
        assertEquals("flutter/keydata", channel)
        // Seven longs are read in order from the keydata buffer. The 1234 ms event time appears as
        // 1234000, and the two KeyCodes values appear as the fourth and fifth longs.
        assertEquals(listOf(0L, 1234000L, 1L, 0x70004L, 0x61L, 1L, 0L), List(7) { data!!.long })
    }

    @Test fun channelResults() {
        val payloads = mapOf("8" to mapOf("a" to 1), "9" to IllegalStateException("boom"), "20" to arrayListOf(1, 2))
        // The method name is parsed as the dispatcher kind and also used as the key for its
        // payload. Kinds 8 and 20 reply with their value, while kind 9 turns the exception into an
        // error whose code is the class's simple name.
        CallChannel(engine, "results", JsonCodec, null).setHandler { call, result -> TaskDispatcher(call.method!!.toInt(), result, payloads[call.method]).run() }
        assertEquals("""[{"a":1}]""", call("8", null, "results"))
        assertEquals("""["IllegalStateException","Caught IllegalStateException: boom",null]""", call("9", null, "results"))
        assertEquals("[[1,2]]", call("20", null, "results"))
    }

    @Test fun methodCallOperation() {
        val replies = ArrayList<Any?>()
        val operation = MethodCallOperation(MethodCall("query", mapOf("sql" to "SELECT 1", "arguments" to listOf(1), "noResult" to true)), object : MethodResult {
            override fun success(result: Any?) { replies += result }
            override fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?) { replies += errorCode; replies += errorDetails }
            override fun notImplemented() {}
        })
        // A Boolean noResult of true counts. toString joins the method, the sql and the arguments
        // with spaces.
        assertEquals(true to "query SELECT 1 [1]", operation.noResult() to operation.toString())
        operation.success(arrayListOf(1, 2))
        // The code and details are passed in that order, but they arrive at MethodResult.error as
        // details first and code second. So replies holds the code before the details.
        operation.error("sqlite_error", hashMapOf("code" to 1))
        assertEquals(listOf(listOf(1, 2), "sqlite_error", mapOf("code" to 1)), replies)
        // The string "true" does not count as noResult; only the Boolean does.
        assertFalse(MethodCallOperation(MethodCall("execute", mapOf("noResult" to "true")), operation.result).noResult())
    }

    @Test fun codecRoundTrips() {
        val values = arrayOf(null, true, false, 7, 1L shl 40, 2.5, "é", byteArrayOf(1, 2), List(300) { it }, mapOf("k" to listOf(1.5)))
        // assertArrayEquals compares nested arrays by content, so the byte array must survive by
        // value. The 300-element list and the 1L shl 40 long also pass through the codec.
        assertArrayEquals(values, (standard.decodeMessage(standard.encodeMessage(values.toList())) as List<*>).toTypedArray())
        assertEquals("1", JsonCodec.decodeMessage(JsonCodec.encodeMessage("1")))
        assertEquals("""{"a":[1,"é",null]}""", JsonCodec.decodeMessage(JsonCodec.encodeMessage(mapOf("a" to listOf(1, "é", null)))).toString())
    }

    @Test fun unknownNames() {
        // Every parser throws NoSuchFieldException on an unknown name, even when a known name
        // comes before it in the list.
        listOf({ parseDeviceOrientations(bridge, names("DeviceOrientation.portraitUp", "x")) }, { parseSystemUiMode(bridge, "x") },
            { parseSystemUiOverlays(bridge, names("x")) }, { parseSystemChromeStyle(bridge, JSONObject().put("statusBarIconBrightness", "x")) })
            .forEach { assertThrows(NoSuchFieldException::class.java) { it() } }
    }

    @Test fun failingHandlersAndNullApi() {
        MessageChannel(engine, "basic", standard, null).setMessageHandler { _, _ -> throw IllegalStateException() }
        // A handler that throws still replies exactly once, with a null buffer.
        assertNull(engine.deliver("basic", standard.encodeMessage("hi")))
        BaseOperation.setUpSslCertificateApi(engine, SslCertificateApi(null))
        setUpQuickActionsChannel(engine, PlatformBridge(context, 0))
        // On both channels a wrong argument type is answered with a ClassCastException error,
        // whether the API is null or the bridge takes no secondary activity.
        for (channel in listOf(ssl + "getIssuedBy", qa + "setShortcutItems")) assertEquals("ClassCastException", ask(channel, standard, listOf("x"))[0])
        // Setting up with a null API stores null handlers on those channels, so only "basic" keeps
        // a handler.
        setUpQuickActionsChannel(engine, null)
        BaseOperation.setUpSslCertificateApi(engine, null)
        assertEquals(setOf("basic"), engine.handlers.filterValues { it != null }.keys)
    }

    @Test fun deadKeysAndOtherActions() {
        val responder = PlatformBridge(KeyEventSender(engine))
        fun press(action: Int, codePoint: Int) = responder.handleEvent(object : KeyEvent(action, 0) { override fun getUnicodeChar() = codePoint }) { handled += it }
        // The combining-accent flag marks this code point as a dead key, which is merged into the
        // next key press.
        press(ACTION_DOWN, 0xB4 or KeyCharacterMap.COMBINING_ACCENT)
        press(ACTION_DOWN, 'e'.code)
        // The dead accent followed by e is sent as the single character é in the second message.
        assertEquals("é", sentKey(1).get("character"))
        press(ACTION_MULTIPLE, 'e'.code)
        engine.sent[0].third!!.send(null)
        // ACTION_MULTIPLE adds no send. handled receives false twice, one of them from the null
        // answer to the first send.
        assertEquals(listOf(false, false) to 2, handled to engine.sent.size)
    }
}
