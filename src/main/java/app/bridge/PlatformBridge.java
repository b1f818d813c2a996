/*
 * Bundles many unrelated roles into one class, and the int kind chosen by the constructor decides
 * which role an instance plays and what the untyped fields primary and secondary hold. Most
 * instance methods cast those two fields to the types their role expects, so a method called on an
 * instance of the wrong kind fails with a ClassCastException. The roles include parsing
 * platform-channel arguments for orientation, UI mode, overlays and chrome style, and dispatching
 * RTSP replies into the handle* methods that move session state. They also cover reading a
 * transport-stream program table, queueing DRM provisioning, forwarding ad callbacks, a grouped
 * linked map, lock pooling, work-dependency queries and constraint-set XML loading. toString also
 * switches on kind to format the state of the kinds 6, 21 and 29.
 */
package app.bridge;

import adapters.CallbackAdapter;
import adsload.PendingLoad;
import analytics.StringChecks;
import barcode.ScanCallback;
import barcode.ScanResult;
import bounds.RowBounds;
import callbacks.ReplyWrapper;
import channels.CallChannel;
import channels.IncomingHandler;
import channels.JsonCodec;
import channels.MessageHandler;
import channels.Messenger;
import channels.ReplyTarget;
import clients.ClientHolder;
import codewords.CodewordEntry;
import collect.FrozenArrayList;
import collect.FrozenList;
import collect.FrozenListIterator;
import constraints.ConstraintEntry;
import constraints.ConstraintSetData;
import constraints.CustomAttributeParser;
import dbutil.DatabaseQueries;
import drm.DrmSessionImpl;
import drm.ProvisionRequest;
import drm.RequestTask;
import engine.EngineMessenger;
import engine.RawReply;
import enumnames.EnumNames;
import events.EventSink;
import exchange.RtspExchange;
import extensions.ConstructorSupplier;
import extractor.ExtractorSink;
import extractor.StreamExtractor;
import grouping.GroupEntry;
import grouping.PoolableKey;
import inject.InstanceFactory;
import keyboard.KeyResponder;
import keys.KeyHandledCallback;
import listeners.BridgeListener;
import loaders.EntryLoader;
import loading.LoadIds;
import locks.WriteLock;
import media.BitReader;
import media.ByteReader;
import media.MediaUtil;
import media.StateChecks;
import media.Texts;
import media.TimeOffset;
import ordinals.IntEnums;
import parsing.MalformedDataException;
import playback.PlaybackError;
import pools.LockPool;
import providers.InstanceProvider;
import quickactions.QuickActionsCodec;
import quickactions.QuickActionsHandler;
import rtsp.KeepAliveTask;
import rtsp.MessageHeaders;
import rtsp.MessageUtil;
import rtsp.PendingRequest;
import rtsp.RtspSession;
import rtsp.SdpParser;
import rtsp.SessionDescription;
import rtsp.SessionTiming;
import rtsp.TrackTimingParser;
import rtsp.UdpUnsupportedException;
import scan.ScanPoint;
import sessions.HeaderBuilder;
import sessions.SessionCallback;
import settings.ConfigQueue;
import sqlquery.BoundQuery;
import storage.ContextScope;
import strings.Pairs;
import systemchannels.ChromeStyle;
import systemchannels.ConfigSnapshot;
import systemchannels.KeyEventSender;
import systemchannels.PlatformMethodHandler;
import systemchannels.UiOverlay;
import text.LineJoiner;
import trimming.MiddleOutTrimmer;
import trimming.StackTrimmer;
import ts.SectionPayloadHandler;
import ts.SectionReader;
import ts.TrackIdSource;
import ts.TransportStreamParser;
import tsreaders.ProgramMapReader;
import util.NullChecks;
import values.BridgeTarget;
import values.SessionHeader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.KeyEvent;

import androidx.work.impl.WorkDatabase;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.mediation.MediationNativeListener;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.zzapq;
import com.google.android.gms.internal.ads.zzapv;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kotlin.coroutines.CoroutineContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlatformBridge
        implements StackTrimmer,
        SectionPayloadHandler,
        InstanceFactory,
        ScanCallback,
        zzapq,
        CustomEventNativeListener,
        IncomingHandler,
        ReplyTarget,
        KeyResponder {
    // Selects which role this instance plays; fixed by the constructor.
    public final int kind;

    /**
     * First slot of per-kind state. It holds, for example, a HashSet of pending DRM sessions, the
     * head of the grouped linked map, a lock map, a JSONObject of identify operations or a 4-byte
     * bit reader, depending on kind.
     */
    public Object primary;

    /**
     * Second slot of per-kind state. It holds, for example, the RTSP session, the group map, the
     * lock pool, a lazily built read-only map or the listener that ad callbacks are forwarded to,
     * depending on kind.
     */
    public Object secondary;

    /**
     * Generic constructor that takes secondary before primary. The four-argument constructor below
     * takes them in the opposite order, so callers must match the argument order to the
     * constructor they use.
     */
    public PlatformBridge(int kind, Object secondary, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Keeps only a Context in primary and leaves secondary null.
     */
    public PlatformBridge(Context context, int kind) {
        this.kind = kind;
        this.primary = context;
    }

    /**
     * Sets only the kind. Both state fields stay null until a caller assigns them, which
     * getReadOnlyMap and enqueueRequest rely on when they treat null secondary as "not yet built"
     * or "no active request".
     */
    public PlatformBridge(int kind, boolean unused) {
        this.kind = kind;
    }

    /**
     * Kind 0 serves the work-dependency queries. areDependenciesComplete and getDependentWorkIds
     * read the database from primary, and secondary holds an insert adapter bound to the same
     * database.
     */
    public PlatformBridge(WorkDatabase database) {
        this.kind = 0;
        this.primary = database;
        this.secondary = new DependencyInsertAdapter(database, 0);
    }

    /**
     * Kind 1 is the stack trimmer. trim tries the strategies in primary in array order and falls
     * back to the middle-out trimmer in secondary.
     */
    public PlatformBridge(StackTrimmer[] strategies) {
        this.kind = 1;
        this.primary = strategies;
        this.secondary = new MiddleOutTrimmer(0);
    }

    /**
     * Kind 8 reads program-table sections in consume. The 4-byte scratch BitReader fits exactly
     * one program entry, and the parser in secondary receives the readers that consume registers.
     */
    public PlatformBridge(TransportStreamParser parser) {
        this.kind = 8;
        this.secondary = parser;
        this.primary = new BitReader(new byte[4], 4);
    }

    /**
     * Kind 6 copies the bounds and allocates one codeword slot per row, both ends included. For
     * example, minRow 3 and maxRow 7 give 7 - 3 + 1 = 5 slots, and row 3 maps to index 0 through
     * toArrayIndex.
     */
    public PlatformBridge(RowBounds bounds) {
        this.kind = 6;
        this.primary = new RowBounds(bounds);
        this.secondary = new CodewordEntry[bounds.maxRow - bounds.minRow + 1];
    }

    /**
     * Kind 3 keeps only the target, in secondary.
     */
    public PlatformBridge(BridgeTarget target) {
        this.kind = 3;
        this.secondary = target;
    }

    /**
     * Kind 23 pairs the loader with a synchronized map, so the map can be read and written from
     * several threads without outside locking.
     */
    public PlatformBridge(EntryLoader loader) {
        this.kind = 23;
        this.secondary = Collections.synchronizedMap(new HashMap());
        this.primary = loader;
    }

    /**
     * Kind 17 opens the "flutter/platform" channel with the JSON codec. Incoming calls go to a
     * PlatformMethodHandler built around this instance, and the channel is stored before its
     * handler is attached.
     */
    public PlatformBridge(EngineMessenger messenger) {
        this.kind = 17;
        PlatformMethodHandler handler = new PlatformMethodHandler(this, 3);
        CallChannel channel = new CallChannel(messenger, "flutter/platform", JsonCodec.INSTANCE, null);
        this.primary = channel;
        channel.setHandler(handler);
    }

    /**
     * Kind 29 backs toString's "Name{a=1, b=2}" format. The instance is checked for null up front
     * because toString later calls getClass on it, and addQueryParam appends entries to the list.
     */
    public PlatformBridge(Object instance) {
        this.kind = 29;
        Preconditions.checkNotNull(instance);
        this.secondary = instance;
        this.primary = new ArrayList();
    }

    /**
     * Kind 15 wraps an RTSP session for the handle* methods and handleRtspMessage, which all read
     * the session from secondary.
     */
    public PlatformBridge(RtspSession session) {
        this.kind = 15;
        this.secondary = session;
        this.primary = MediaUtil.createHandler(null);
    }

    /**
     * Kind 25 looks up the camera's characteristics once, at construction. A CameraAccessException
     * from the lookup propagates to the caller and no instance is created.
     */
    public PlatformBridge(String cameraId, CameraManager manager) throws CameraAccessException {
        this.kind = 25;
        this.secondary = cameraId;
        this.primary = manager.getCameraCharacteristics(cameraId);
    }

    /**
     * Kind 26 turns a non-empty suffix into a dot-prefixed channel suffix, so "beta" becomes
     * ".beta". An empty suffix stays "", and a null suffix throws a NullPointerException at
     * isEmpty.
     */
    public PlatformBridge(Messenger messenger, String suffix) {
        this.kind = 26;
        this.primary = messenger;
        String channelSuffix;
        if (suffix.isEmpty()) {
            channelSuffix = "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(".");
            builder.append(suffix);
            channelSuffix = builder.toString();
        }

        this.secondary = channelSuffix;
    }

    /**
     * Kind 28 starts with the disabled flag false. createExtractor sets the flag once the
     * extension class cannot be found, and uses the same flag as its lock.
     */
    public PlatformBridge(ConstructorSupplier supplier) {
        this.kind = 28;
        this.primary = supplier;
        this.secondary = new AtomicBoolean(false);
    }

    /**
     * Four-argument form that takes primary first, the reverse of the three-argument constructor.
     * The boolean only distinguishes this overload and is never read.
     */
    public PlatformBridge(Object primary, Object secondary, int kind, boolean unused) {
        this.kind = kind;

        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Builds the empty containers that each kind's methods expect. Kind 9 gets a session set for
     * the DRM queue, 11 a JSON object plus a set of used property names, 21 a sentinel head plus a
     * group map, and 22 a lock map plus a pool. Any other kind gets just a HashMap in primary.
     */
    public PlatformBridge(int kind) {
        this.kind = kind;
        switch (kind) {
            case 9:
                this.primary = new HashSet();
                return;
            case 11:
                this.primary = new JSONObject();
                this.secondary = new HashSet();
                return;
            case 19:
                this.primary = new HashMap();
                this.secondary = new HashMap();
                return;
            case 21:
                this.primary = new GroupEntry(null);
                this.secondary = new HashMap();
                return;
            case 22:
                this.primary = new HashMap();
                this.secondary = new LockPool(14);
                return;
            default:
                this.primary = new HashMap();
        }
    }

    /**
     * Kind 24 keeps the event sink and starts with an empty set. A BridgeListener bound to this
     * instance is handed to the holder's client before primary is assigned.
     */
    public PlatformBridge(ClientHolder holder, EventSink sink) {
        this.kind = 24;
        this.secondary = sink;
        BridgeListener listener = new BridgeListener(this, 0);
        holder.client.zzC(listener);
        this.primary = new HashSet();
    }

    /**
     * Kind 10 serves handleEvent: the sender in primary carries key messages, and the helper in
     * secondary supplies the character sent with each event.
     */
    public PlatformBridge(KeyEventSender sender) {
        this.kind = 10;
        this.secondary = new MiddleOutTrimmer(1);
        this.primary = sender;
    }

    /**
     * Maps a JSON array of orientation names to one ActivityInfo constant by OR-ing one bit per
     * name: 1, 4, 2 and 8 for ordinals 0 to 3. Repeated names set the same bit again, and an
     * unknown name throws NoSuchFieldException naming the bad value.
     */
    public static int parseDeviceOrientations(PlatformBridge bridge, JSONArray array) throws NoSuchFieldException, JSONException {
        bridge.getClass();
        int index = 0;
        int requested = 0;

        // first stays 0 until a name matches and then keeps the bits set by that first match.
        // mapOrientations uses it to choose a direction when several bits are set.
        for(int first = 0; index < array.length(); ++index) {
            String name = array.getString(index);
            int[] orientations = IntEnums.values(4);
            int count = orientations.length;
            boolean found = false;

            for(int position = 0; position < count; ++position) {
                int orientation = orientations[position];
                if (EnumNames.orientationName(orientation).equals(name)) {
                    found = true;
                    switch (IntEnums.ordinal(orientation)) {
                        case 0:
                            requested |= 1;
                            break;
                        case 1:
                            requested |= 4;
                            break;
                        case 2:
                            requested |= 2;
                            break;
                        case 3:
                            requested |= 8;
                        default:
                            break;
                    }

                    // Captures the first match only. Later names leave first as it is, so the
                    // first element of the array decides ties.
                    if (first == 0) {
                        first = requested;
                    }
                }
            }

            if (!found) {
                throw new NoSuchFieldException(EnumNames.append("No such DeviceOrientation: ", name));
            }

            // Returns as soon as the last element has been handled, passing the collected bits and
            // the bits of the first match.
            if (index + 1 >= array.length()) {
                return mapOrientations(requested, first);
            }
        }

        // Reached only when the array is empty. Zero bits map to SCREEN_ORIENTATION_UNSPECIFIED.
        return mapOrientations(requested, 0);
    }

    // Maps the requested orientation bits to an ActivityInfo screen orientation value.
    private static int mapOrientations(int requested, int first) {
        if (requested != 0) {
            // A single bit maps to one fixed orientation, and some pairs and triples have their
            // own user constants. For example, bits 1 | 4 = 5 give USER_PORTRAIT, and 1 | 2 | 8 =
            // 11 gives USER.
            switch (requested) {
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 14:
                    // Mixed sets such as 1 | 2 = 3 fall back to the first requested bit. First 2
                    // gives LANDSCAPE, 4 gives REVERSE_PORTRAIT, 8 gives REVERSE_LANDSCAPE, and
                    // anything else gives PORTRAIT.
                    if (first != 2) {
                        if (first != 4) {
                            if (first != 8) {
                                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            } else {
                                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            }
                        } else {
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                    }

                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 4:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 5:
                    return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                case 8:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case 10:
                    return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                case 11:
                    return ActivityInfo.SCREEN_ORIENTATION_USER;
                case 15:
                    return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Returns 1 to 4 for the ordinal of the mode whose name equals name, and throws
     * NoSuchFieldException when no mode matches.
     */
    public static int parseSystemUiMode(PlatformBridge bridge, String name) throws NoSuchFieldException {
        bridge.getClass();
        int[] modes = IntEnums.values(4);
        int count = modes.length;
        boolean found = false;
        int position = 0;
        int current = 0;

        // The loop scans every mode even after a match. result carries the matched value forward
        // until position passes the end, so the last matching mode wins.
        while(true) {
            int result = current;
            if (position >= count) {
                if (found) {
                    return result;
                }

                throw new NoSuchFieldException(EnumNames.append("No such SystemUiMode: ", name));
            }

            int mode = modes[position];
            if (EnumNames.uiModeName(mode).equals(name)) {
                found = true;
                switch (IntEnums.ordinal(mode)) {
                    case 0:
                        result = 1;
                        break;
                    case 1:
                        result = 2;
                        break;
                    case 2:
                        result = 3;
                        break;
                    default:
                        result = 4;
                }
            }

            ++position;
            current = result;
        }
    }

    /**
     * Turns overlay names into a list. Ordinal 0 adds TOP_OVERLAYS and ordinal 1 adds
     * BOTTOM_OVERLAYS, and duplicates in the input produce duplicates in the list. An unknown name
     * throws before any list is returned.
     */
    public static ArrayList parseSystemUiOverlays(PlatformBridge bridge, JSONArray array) throws NoSuchFieldException, JSONException {
        bridge.getClass();
        ArrayList overlays = new ArrayList();

        for(int index = 0; index < array.length(); ++index) {
            String name = array.getString(index);
            UiOverlay[] values = UiOverlay.values();
            int count = values.length;
            boolean found = false;

            for(int position = 0; position < count; ++position) {
                UiOverlay overlay = values[position];
                if (overlay.encodedName.equals(name)) {
                    found = true;
                    int ordinal = overlay.ordinal();
                    // A matched overlay whose ordinal is neither 0 nor 1 is accepted but adds
                    // nothing.
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            overlays.add(UiOverlay.BOTTOM_OVERLAYS);
                        }
                    } else {
                        overlays.add(UiOverlay.TOP_OVERLAYS);
                    }
                    break;
                }
            }

            if (!found) {
                throw new NoSuchFieldException(EnumNames.append("No such SystemUiOverlay: ", name));
            }
        }

        return overlays;
    }

    /**
     * Reads seven optional style keys. A missing key or a JSON null gives null for the color and
     * contrast fields and 0 for the two brightness fields, so the receiver can tell "not set"
     * apart from a real value.
     */
    public static ChromeStyle parseSystemChromeStyle(PlatformBridge bridge, JSONObject object) throws NoSuchFieldException, JSONException {
        bridge.getClass();
        Integer statusBarColor;
        if (!object.isNull("statusBarColor")) {
            statusBarColor = object.getInt("statusBarColor");
        } else {
            statusBarColor = null;
        }

        int statusBarIconBrightness;
        if (!object.isNull("statusBarIconBrightness")) {
            statusBarIconBrightness = EnumNames.parseBrightness(object.getString("statusBarIconBrightness"));
        } else {
            statusBarIconBrightness = 0;
        }

        Boolean statusBarContrastEnforced;
        if (!object.isNull("systemStatusBarContrastEnforced")) {
            statusBarContrastEnforced = object.getBoolean("systemStatusBarContrastEnforced");
        } else {
            statusBarContrastEnforced = null;
        }

        Integer navigationBarColor;
        if (!object.isNull("systemNavigationBarColor")) {
            navigationBarColor = object.getInt("systemNavigationBarColor");
        } else {
            navigationBarColor = null;
        }

        int navigationBarIconBrightness;
        if (!object.isNull("systemNavigationBarIconBrightness")) {
            navigationBarIconBrightness = EnumNames.parseBrightness(object.getString("systemNavigationBarIconBrightness"));
        } else {
            navigationBarIconBrightness = 0;
        }

        Integer navigationBarDividerColor;
        if (!object.isNull("systemNavigationBarDividerColor")) {
            navigationBarDividerColor = object.getInt("systemNavigationBarDividerColor");
        } else {
            navigationBarDividerColor = null;
        }

        Boolean navigationBarContrastEnforced;
        if (!object.isNull("systemNavigationBarContrastEnforced")) {
            navigationBarContrastEnforced = object.getBoolean("systemNavigationBarContrastEnforced");
        } else {
            navigationBarContrastEnforced = null;
        }

        ChromeStyle style = new ChromeStyle();
        style.statusBarColor = statusBarColor;
        style.statusBarIconBrightness = statusBarIconBrightness;
        style.systemStatusBarContrastEnforced = statusBarContrastEnforced;
        style.systemNavigationBarColor = navigationBarColor;
        style.systemNavigationBarIconBrightness = navigationBarIconBrightness;
        style.systemNavigationBarDividerColor = navigationBarDividerColor;
        style.systemNavigationBarContrastEnforced = navigationBarContrastEnforced;
        return style;
    }

    /**
     * Registers the three quick-actions channels, one per API method. Passing null for api clears
     * every handler instead, and handler indexes 0, 1 and 2 match the three channel names in
     * order.
     */
    public static void setUpQuickActionsChannel(Messenger messenger, PlatformBridge api) {
        QuickActionsCodec codec = QuickActionsCodec.INSTANCE;
        MessageChannel channel = new MessageChannel(messenger, EnumNames.append("dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.getLaunchAction", ""), codec, null);
        if (api != null) {
            channel.setMessageHandler(new QuickActionsHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, EnumNames.append("dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.setShortcutItems", ""), codec, null);
        if (api != null) {
            channel.setMessageHandler(new QuickActionsHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }

        channel = new MessageChannel(messenger, EnumNames.append("dev.flutter.pigeon.quick_actions_android.AndroidQuickActionsApi.clearShortcutItems", ""), codec, null);
        if (api != null) {
            channel.setMessageHandler(new QuickActionsHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }

    }

    /**
     * Handles one RTSP message, already split into lines. A status line is a reply matched to a
     * pending request by CSeq, and anything else is a request from the server. Replies to 200 are
     * routed by the request's method code to handlePlay, handleDescribe, handlePause, handleResume
     * or handleSetup, and failures go to dispatchError.
     */
    public static void handleRtspMessage(PlatformBridge bridge, List lines) {
        int index = 0;
        RtspSession session = (RtspSession) bridge.secondary;
        RtspSession.logMessage(session, lines);
        CharSequence firstLine = (CharSequence) lines.get(0);
        // A first line that matches the status-line pattern is treated as a reply, and every other
        // message as a server request.
        if (MessageUtil.STATUS_LINE.matcher(firstLine).matches()) {
            RtspExchange response = MessageUtil.parseResponse(lines);
            MessageHeaders headers = (MessageHeaders) response.first;
            String cseqText = headers.get("CSeq");
            StateChecks.checkNotNull(cseqText);
            int cseq = Integer.parseInt(cseqText);
            // A reply whose CSeq has no pending request is ignored. The request is removed before
            // handling, so a duplicate reply to the same CSeq is ignored too.
            PendingRequest request = RtspSession.pendingRequests(session).get(cseq);
            if (request != null) {
                RtspSession.pendingRequests(session).remove(cseq);
                int status = response.number;
                int method = request.method;
                Exception error;
                try {
                    // Statuses other than 200, 401, 461, 301 and 302 become a PlaybackError of the
                    // form "<method> <status>".
                    if (status != 200) {
                        if (status != 401) {
                            if (status != 461) {
                                if (status != 301 && status != 302) {
                                    RtspSession.dispatchError(session, new PlaybackError(MessageUtil.methodName(method) + " " + status));
                                    return;
                                }
                                // On a redirect, state is reset unless it is already -1. The user
                                // info is split off the new Location URI and DESCRIBE is sent
                                // again to it, and a redirect without Location fails the timeline
                                // request.
                                if (RtspSession.getState(session) != -1) {
                                    RtspSession.resetState(session);
                                }
                                String location = headers.get("Location");
                                if (location == null) {
                                    RtspSession.getSessionListener(session).onTimelineRequestFailed("Redirection without new location.", null);
                                    return;
                                }
                                Uri uri = Uri.parse(location);
                                RtspSession.setUri(session, MessageUtil.stripUserInfo(uri));
                                RtspSession.setUserInfo(session, MessageUtil.parseUserInfo(uri));
                                RtspSession.getSender(session).sendDescribeRequest(RtspSession.getUri(session), RtspSession.getSessionId(session));
                                return;
                            }
                            String message = MessageUtil.methodName(method) + " " + status;
                            String transport = request.headers.get("Transport");
                            StateChecks.checkNotNull(transport);
                            // A rejected UDP SETUP is reported separately so the caller can retry over TCP.
                            RtspSession.dispatchError(session, method == 10 && !transport.contains("TCP") ? new UdpUnsupportedException(message) : new PlaybackError(message));
                            return;
                        }
                        // A 401 is retried only when credentials exist and authorization has not
                        // been requested yet. A second 401 after the retry therefore becomes a
                        // PlaybackError.
                        if (RtspSession.getUserInfo(session) != null && !RtspSession.isAuthorizationRequested(session)) {
                            FrozenList challenges = headers.values("WWW-Authenticate");
                            if (challenges.isEmpty()) {
                                throw MalformedDataException.malformed("Missing WWW-Authenticate header in a 401 response.", null);
                            }
                            // Each WWW-Authenticate challenge is parsed in turn until one has
                            // mechanism 2. With challenges of mechanisms 1, 2 and 1, the loop
                            // stops at the second, and with no mechanism 2 the last challenge is
                            // used.
                            for (; index < challenges.size(); index++) {
                                RtspSession.setAuthInfo(session, MessageUtil.parseAuthHeader((String) challenges.get(index)));
                                if (RtspSession.getAuthInfo(session).mechanism == 2) {
                                    break;
                                }
                            }
                            // The request is retried before the flag is set. Once set, the flag
                            // makes any later 401 take the error path above.
                            RtspSession.getSender(session).retryLastRequest();
                            RtspSession.markAuthorizationRequested(session);
                            return;
                        }
                        RtspSession.dispatchError(session, new PlaybackError(MessageUtil.methodName(method) + " " + status));
                        return;
                    }
                    // Successful replies to the method codes listed first need no further work.
                    // Any code not handled below throws IllegalStateException, which is not caught
                    // here.
                    switch (method) {
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                            return;
                        case 2:
                            bridge.handlePlay(new ResponseParts(headers, SdpParser.parse((String) response.second), 14, false));
                            return;
                        case 4:
                            bridge.handleDescribe(new HeaderBuilder(MessageUtil.parsePublicHeader(headers.get("Public"))));
                            return;
                        case 5:
                            bridge.handlePause();
                            return;
                        case 6:
                            {
                                // A missing Range header means default timing.
                                String range = headers.get("Range");
                                SessionTiming timing = range == null ? SessionTiming.DEFAULT : SessionTiming.parse(range);
                                FrozenArrayList trackTimings;
                                // A malformed RTP-Info header is tolerated and gives an empty
                                // track-timing list, so playback can still start.
                                try {
                                    String rtpInfo = headers.get("RTP-Info");
                                    trackTimings = rtpInfo == null ? FrozenList.empty() : TrackTimingParser.parse(RtspSession.getUri(session), rtpInfo);
                                } catch (MalformedDataException e) {
                                    trackTimings = FrozenList.empty();
                                }
                                bridge.handleResume(new ResponseParts(timing, trackTimings));
                                return;
                            }
                        case 10:
                            {
                                String sessionText = headers.get("Session");
                                String transport = headers.get("Transport");
                                // The setup path needs both the Session and the Transport header.
                                // A missing one becomes a MalformedDataException, which the catch
                                // below reports as a PlaybackError.
                                if (sessionText == null || transport == null) {
                                    throw MalformedDataException.malformed("Missing mandatory session or transport header", null);
                                }
                                SessionHeader sessionHeader = MessageUtil.parseSessionHeader(sessionText);
                                bridge.handleSetup(new SessionCallback(sessionHeader, 27));
                                return;
                            }
                        default:
                            throw new IllegalStateException();
                    }
                } catch (MalformedDataException e) {
                    error = e;
                } catch (IllegalArgumentException e) {
                    error = e;
                }
                RtspSession.dispatchError(session, new PlaybackError(error));
            }
        } else {
            // Requests from the server are answered with "405 Method Not Allowed".
            CharSequence requestLine = (CharSequence) lines.get(0);
            Matcher matcher = MessageUtil.REQUEST_LINE.matcher(requestLine);
            StateChecks.checkArgument(matcher.matches());
            String methodText = matcher.group(1);
            methodText.getClass();
            MessageUtil.parseMethod(methodText);
            String uriText = matcher.group(2);
            uriText.getClass();
            Uri.parse(uriText);
            // The blank line splits headers from body. The check requires it after the first line,
            // because index is still 0 on this path.
            int indexOf = lines.indexOf("");
            StateChecks.checkArgument(indexOf > 0 ? true : index != 0);
            List headerLines = lines.subList(1, indexOf);
            HeaderBuilder builder = new HeaderBuilder(23);
            builder.addLines(headerLines);
            MessageHeaders requestHeaders = builder.build();
            new LineJoiner(MessageUtil.LINE_SEPARATOR, 1).join(lines.subList(indexOf + 1, lines.size()));
            String cseqText = requestHeaders.get("CSeq");
            cseqText.getClass();
            int cseq = Integer.parseInt(cseqText);
            RtspExchange sender = session.sender;
            RtspSession owner = (RtspSession) sender.second;
            // The 405 reply echoes the request's CSeq with the session's user agent and session
            // id, and is logged and sent through the owning session's message channel.
            FrozenArrayList reply = MessageUtil.serializeResponse(new RtspExchange(405, new HeaderBuilder(cseq, owner.userAgent, owner.sessionId).build(), ""));
            RtspSession.logMessage(owner, reply);
            owner.messageChannel.send(reply);
            // Keeps the next outgoing CSeq above any the server has used. For example, a counter
            // of 3 and a server CSeq of 7 give 8.
            sender.number = Math.max(sender.number, cseq + 1);
        }
    }

    @Override
    public void consume(ByteReader data) {
        // Only a section whose first byte is 0 and whose next byte has its top bit set is read,
        // and any other section is dropped without changing state.
        if (data.readUnsignedByte() != 0) {
            return;
        }

        if ((data.readUnsignedByte() & 128) == 0) {
            return;
        }

        data.skipBytes(6);
        // Each program entry takes four bytes.
        int programCount = data.bytesLeft() / 4;
        // One entry is 16 bits of program number, 3 skipped bits and a 13-bit PID. For example, 12
        // remaining bytes give 3 entries.
        int index = 0;
        TransportStreamParser parser;
        while (true) {
            parser = (TransportStreamParser) this.secondary;
            if (index >= programCount) {
                break;
            }
            // The scratch reader is refilled with 4 bytes and rewound before each entry, so no
            // bits from the previous entry leak into the next.
            BitReader bits = (BitReader) this.primary;
            data.readBytes(0, bits.data, 4);
            bits.setPosition(0);
            int programNumber = bits.readBits(16);
            bits.skipBits(3);
            // Program number 0 carries no program-map PID here, so its 13 bits are skipped.
            if (programNumber == 0) {
                bits.skipBits(13);
            } else {
                int pid = bits.readBits(13);
                // A PID that already has a reader is not registered twice. remainingPmtCount rises
                // only for newly added program-map readers.
                if (parser.payloadReaders.get(pid) == null) {
                    parser.payloadReaders.put(pid, new SectionReader(new ProgramMapReader(parser, pid)));
                    parser.remainingPmtCount++;
                }
            }
            index++;
        }

        // Unless the parser is in mode 2, the reader at PID 0 is removed after one table has been
        // read, so later tables on PID 0 are not parsed.
        if (parser.mode != 2) {
            parser.payloadReaders.remove(0);
        }

    }

    /**
     * A $clearAll must stand alone. It is added only while the JSON object is empty, and otherwise
     * a warning is logged unless $clearAll is already present.
     */
    public void addClearAllOperation() {
        if (((JSONObject)this.primary).length() > 0) {
            if (!((HashSet)this.secondary).contains("$clearAll")) {
                Log.w("B2.c", "Need to send $clearAll on its own Identify object without any other operations, ignoring $clearAll");
            }

        } else {
            try {
                ((JSONObject)this.primary).put("$clearAll", "-");
            } catch (JSONException e) {
                Log.e("B2.c", e.toString());
            }

        }
    }

    /**
     * Adds value under operation → property, creating the operation's object on first use. The
     * call is skipped with a warning for an empty property, a null value, an existing $clearAll or
     * a property already used by any operation. For example, set "age" followed by add "age" keeps
     * only the set.
     */
    public void addPropertyOperation(Object value, String operation, String property) {
        if (StringChecks.isNullOrEmpty(property)) {
            Log.w("B2.c", "Attempting to perform operation " + operation + " with a null or empty string property, ignoring");
        } else if (value == null) {
            Log.w("B2.c", Texts.concat("Attempting to perform operation ", operation, " with null value for property ", property, ", ignoring"));
        } else if (((JSONObject)this.primary).has("$clearAll")) {
            Log.w("B2.c", "This Identify already contains a $clearAll operation, ignoring operation " + operation);
        } else if (((HashSet)this.secondary).contains(property)) {
            Log.w("B2.c", "Already used property " + property + " in previous operation, ignoring operation " + operation);
        } else {
            try {
                if (!((JSONObject)this.primary).has(operation)) {
                    ((JSONObject)this.primary).put(operation, new JSONObject());
                }

                ((JSONObject)this.primary).getJSONObject(operation).put(property, value);
                ((HashSet)this.secondary).add(property);
            } catch (JSONException e) {
                Log.e("B2.c", e.toString());
            }
        }
    }

    /**
     * Arrays of 1024 elements or fewer are returned unchanged. For longer ones, the strategies are
     * tried in order until a result has at most 1024 elements.
     */
    @Override
    public StackTraceElement[] trim(StackTraceElement[] elements) {
        if (elements.length <= 1024) {
            return elements;
        }

        StackTrimmer[] strategies = (StackTrimmer[])this.primary;
        int length = strategies.length;
        StackTraceElement[] trimmed = elements;
        for (int index = 0; index < length; index++) {
            StackTrimmer strategy = strategies[index];
            if (trimmed.length <= 1024) {
                break;
            }

            trimmed = strategy.trim(elements);
        }

        // If every strategy leaves more than 1024 elements, the middle-out trimmer in secondary
        // makes the final cut.
        return trimmed.length > 1024 ? ((MiddleOutTrimmer)this.secondary).trim(trimmed) : trimmed;
    }

    /**
     * Queues a DRM session for provisioning. Only the first session queued while no request is
     * active starts a provisioning request, and later ones wait in the set.
     */
    public void enqueueRequest(DrmSessionImpl session) {
        ((HashSet)this.primary).add(session);
        // A non-null secondary means a request is already in flight, so the new session just waits
        // for failPendingRequests or for the result of that request.
        if ((DrmSessionImpl)this.secondary != null) {
            return;
        }

        this.secondary = session;
        ProvisionRequest request = session.mediaDrm.getProvisionRequest();
        session.currentProvisionRequest = request;
        Handler handler = session.requestHandler;
        request.getClass();
        handler.getClass();
        // The request is posted as message 1 with a fresh load id and the current elapsed time, so
        // the handler runs it on its own thread rather than on the caller's.
        handler.obtainMessage(1, new RequestTask(LoadIds.nextId.getAndIncrement(), true, SystemClock.elapsedRealtime(), request)).sendToTarget();
    }

    /**
     * Each ad callback below passes a fixed message to zzo.zze and then forwards the call to the
     * listener in secondary, with the adapter in primary as the source.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        zzo.zze("Custom event adapter called onAdFailedToLoad.");
        ((MediationNativeListener)this.secondary).onAdFailedToLoad((CustomEventAdapter)this.primary, errorCode);
    }

    @Override
    public void onAdFailedToLoad(AdError error) {
        zzo.zze("Custom event adapter called onAdFailedToLoad.");
        ((MediationNativeListener)this.secondary).onAdFailedToLoad((CustomEventAdapter)this.primary, error);
    }

    @Override
    public void onAdClicked() {
        zzo.zze("Custom event adapter called onAdClicked.");
        ((MediationNativeListener)this.secondary).onAdClicked((CustomEventAdapter)this.primary);
    }

    @Override
    public void onAdClosed() {
        zzo.zze("Custom event adapter called onAdClosed.");
        ((MediationNativeListener)this.secondary).onAdClosed((CustomEventAdapter)this.primary);
    }

    @Override
    public void onAdImpression() {
        zzo.zze("Custom event adapter called onAdImpression.");
        ((MediationNativeListener)this.secondary).onAdImpression((CustomEventAdapter)this.primary);
    }

    @Override
    public void onAdLeftApplication() {
        zzo.zze("Custom event adapter called onAdLeftApplication.");
        ((MediationNativeListener)this.secondary).onAdLeftApplication((CustomEventAdapter)this.primary);
    }

    @Override
    public void onAdLoaded(UnifiedNativeAdMapper mapper) {
        zzo.zze("Custom event adapter called onAdLoaded.");
        ((MediationNativeListener)this.secondary).onAdLoaded((CustomEventAdapter)this.primary, mapper);
    }

    @Override
    public void onAdOpened() {
        zzo.zze("Custom event adapter called onAdOpened.");
        ((MediationNativeListener)this.secondary).onAdOpened((CustomEventAdapter)this.primary);
    }

    /**
     * Stores "name=value" using String.valueOf, so a null value becomes "name=null". toString for
     * kind 29 prints these entries in insertion order.
     */
    public void addQueryParam(Object value, String name) {
        String entry = Pairs.joinKeyValue(name, "=", String.valueOf(value));
        ((ArrayList)this.primary).add(entry);
    }

    /**
     * Left empty, so this instance keeps no time offset, sink or track ids.
     */
    @Override
    public void init(TimeOffset adjuster, ExtractorSink output, TrackIdSource idSource) {}

    /**
     * Only key-down and key-up are forwarded. Any other action is reported as unhandled
     * right away.
     */
    @Override
    public void handleEvent(KeyEvent event, KeyHandledCallback callback) {
        int action = event.getAction();
        boolean keyUp = false;
        if (action != KeyEvent.ACTION_DOWN) {
            if (action != KeyEvent.ACTION_UP) {
                callback.onHandled(false);
                return;
            }

            keyUp = true;
        }

        // The character is taken from the helper in secondary using the event's Unicode char, and
        // is put into the message below as text.
        Character character = ((MiddleOutTrimmer)this.secondary).combine(event.getUnicodeChar());
        CallbackAdapter adapter = new CallbackAdapter(callback, 26);
        KeyEventSender sender = (KeyEventSender)this.primary;
        sender.getClass();
        HashMap message = new HashMap();
        String type;
        if (keyUp) {
            type = "keyup";
        } else {
            type = "keydown";
        }
        message.put("type", type);
        message.put("keymap", "android");
        message.put("flags", event.getFlags());
        // plainCodePoint is the code point with meta state 0, that is, without modifier keys,
        // while codePoint reflects the event's actual meta state.
        message.put("plainCodePoint", event.getUnicodeChar(0));
        message.put("codePoint", event.getUnicodeChar());
        message.put("keyCode", event.getKeyCode());
        message.put("scanCode", event.getScanCode());
        message.put("metaState", event.getMetaState());
        message.put("character", character.toString());
        message.put("source", event.getSource());
        message.put("deviceId", event.getDeviceId());
        message.put("repeatCount", event.getRepeatCount());
        ReplyWrapper reply = new ReplyWrapper(adapter);
        // The reply arrives asynchronously through ReplyWrapper and the CallbackAdapter, which
        // reports back through callback.
        sender.channel.send(message, reply);
    }

    /**
     * Does nothing once keep-alive has started. Otherwise it sends DESCRIBE, unless the server
     * listed its public methods and the list lacks code 2.
     */
    public void handleDescribe(HeaderBuilder options) {
        RtspSession session = (RtspSession) this.secondary;
        if (session.keepAlive != null) {
            return;
        }
        FrozenList methods = (FrozenList)options.publicMethods;
        // An empty method list is taken as "unknown", so DESCRIBE is still attempted.
        if (!methods.isEmpty() && !methods.contains(2)) {
            session.sessionListener.onTimelineRequestFailed("DESCRIBE not supported.", null);
        } else {
            Uri uri = session.uri;
            String sessionId = session.sessionId;
            session.sender.sendDescribeRequest(uri, sessionId);
        }
    }

    /**
     * Copies each point into the viewfinder until it holds 20 possible result points, drops the
     * rest, and then passes the whole list on to the callback in primary.
     */
    @Override
    public void onResultPoints(List points) {
        for (ScanPoint point : (List<ScanPoint>) points) {
            ViewfinderView viewFinder = ((DecoratedBarcodeView)this.secondary).viewFinder;
            if (viewFinder.possibleResultPoints.size() < 20) {
                viewFinder.possibleResultPoints.add(point);
            }
        }

        ((ScanCallback)this.primary).onResultPoints(points);
    }

    /**
     * Clears the in-flight request and fails every queued session, reporting code 1 when the DRM
     * framework threw the error and 3 otherwise.
     */
    public void failPendingRequests(Exception error, boolean thrownByDrm) {
        this.secondary = null;
        HashSet pending = (HashSet)this.primary;
        // The loop iterates over a copy taken before clearing, so changes to the set made during
        // onProvisionError do not disturb the iteration.
        FrozenList snapshot = FrozenList.copyOf(pending);
        pending.clear();
        FrozenListIterator iterator = snapshot.listIterator(0);

        while (iterator.hasNext()) {
            DrmSessionImpl session = (DrmSessionImpl)iterator.next();
            session.getClass();
            session.onProvisionError(error, thrownByDrm ? 1 : 3);
        }
    }

    /**
     * Drops this config snapshot from the shared queue once the reply comes back.
     */
    @Override
    public void reply(Object result) {
        ConfigQueue configQueue = (ConfigQueue)this.secondary;
        ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)configQueue.queue;
        ConfigSnapshot snapshot = (ConfigSnapshot)this.primary;
        queue.remove(snapshot);
        if (!((ConcurrentLinkedQueue)configQueue.queue).isEmpty()) {
            Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + String.valueOf(snapshot.generation));
        }
    }

    /**
     * Each call builds a new ContextScope from a fresh get on both providers, so nothing is cached
     * here.
     */
    @Override
    public Object get() {
        Context context = (Context)((InstanceProvider)this.primary).get();
        CoroutineContext coroutineContext = (CoroutineContext)((InstanceProvider)this.secondary).get();
        return new ContextScope(context, coroutineContext);
    }

    /**
     * Decodes the buffer with the channel's codec and hands it to the handler together with a
     * forwarder for the reply. A RuntimeException from decoding or handling is logged under the
     * channel name and answered with null, so the sender still gets a reply.
     */
    @Override
    public void onMessage(ByteBuffer buffer, RawReply reply) {
        MessageChannel channel = (MessageChannel)this.secondary;
        try {
            ((MessageHandler)this.primary).receive(channel.codec.decodeMessage(buffer), new ReplyForwarder(this, reply));
        } catch (RuntimeException e) {
            Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e);
            reply.send(null);
        }
    }

    /**
     * Forwards the final scan result unchanged to the callback in primary.
     */
    @Override
    public void onResult(ScanResult result) {
        ((ScanCallback)this.primary).onResult(result);
    }

    /**
     * Returns the entry for row, or else the closest non-null entry within 4 rows, checking the
     * row before ahead of the row after at each distance. For example, with minRow 10 and row 15,
     * an empty index 5 leads to checks of 4, 6, 3, 7 and so on down to 1 and 9, and null if all
     * are empty. A row outside the bounds throws at the first array access.
     */
    public CodewordEntry getNearestEntry(int row) {
        int index = this.toArrayIndex(row);
        CodewordEntry[] entries = (CodewordEntry[])this.secondary;
        CodewordEntry entry = entries[index];
        if (entry != null) {
            return entry;
        }

        for(int distance = 1; distance < 5; ++distance) {
            int before = this.toArrayIndex(row) - distance;
            if (before >= 0) {
                CodewordEntry nearby = entries[before];
                if (nearby != null) {
                    return nearby;
                }
            }

            int after = this.toArrayIndex(row) + distance;
            if (after < entries.length) {
                CodewordEntry nearby = entries[after];
                if (nearby != null) {
                    return nearby;
                }
            }
        }

        return null;
    }

    public boolean areDependenciesComplete(String workSpecId) {
        // The query yields 1 when none of the prerequisites of this work spec is in a workspec row
        // with a state other than 2, and 0 otherwise. A null id is bound as SQL NULL.
        BoundQuery query = BoundQuery.acquire(1, "SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)");
        if (workSpecId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, workSpecId);
        }

        WorkDatabase database = (WorkDatabase)this.primary;
        database.assertNotSuspendingTransaction();
        Cursor cursor = DatabaseQueries.query(database, query);

        boolean complete;
        // The cursor is closed and the query released in finally on every path. No row at all
        // counts as incomplete, and a first column of 1 counts as complete.
        readCount: {
            try {
                complete = cursor.moveToFirst();
                int count = 0;
                if (complete) {
                    count = cursor.getInt(0);
                }

                if (count != 0) {
                    complete = true;
                    break readCount;
                }
            } finally {
                cursor.close();
                query.release();
            }

            complete = false;
        }

        return complete;
    }

    /**
     * Lists the work_spec_id of every dependency row whose prerequisite is the given id, in cursor
     * order. A NULL column becomes null in the list, and the cursor and query are released even if
     * reading fails.
     */
    public ArrayList getDependentWorkIds(String prerequisiteId) {
        BoundQuery query = BoundQuery.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?");
        if (prerequisiteId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, prerequisiteId);
        }

        WorkDatabase database = (WorkDatabase)this.primary;
        database.assertNotSuspendingTransaction();
        Cursor cursor = DatabaseQueries.query(database, query);
        ArrayList ids;
        try {
            ids = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                ids.add(cursor.isNull(0) ? null : cursor.getString(0));
            }
        } finally {
            cursor.close();
            query.release();
        }

        return ids;
    }

    /**
     * Appends value to the group for key, creating the group at the tail of the ring if it is new.
     * The head sentinel in primary closes the ring, so head.prev is always the tail.
     */
    public void addToLinkedMap(PoolableKey key, Object value) {
        HashMap entries = (HashMap)this.secondary;
        GroupEntry entry = (GroupEntry)entries.get(key);
        if (entry == null) {
            entry = new GroupEntry(key);
            entry.next = entry;
            entry.prev = entry;
            // Link the new entry in as the tail, just before the head.
            GroupEntry head = (GroupEntry)this.primary;
            entry.prev = head.prev;
            entry.next = head;
            head.prev = entry;
            entry.prev.next = entry;
            entries.put(key, entry);
        } else {
            // The map already holds an equal key for this group, so the caller's key is handed
            // back through offer.
            key.offer();
        }

        if (entry.values == null) {
            entry.values = new ArrayList();
        }

        entry.values.add(value);
    }

    /**
     * Creates the extension extractor through reflection, or returns null when the extension is
     * absent. The lookup runs under the flag's lock, so only one thread records a missing class.
     */
    public StreamExtractor createExtractor(Object... arguments) {
        AtomicBoolean disabled = (AtomicBoolean)this.secondary;
        Constructor constructor = null;
        // Once a ClassNotFoundException has set the flag, later calls skip the lookup and return
        // null. Any other lookup error is rethrown as a RuntimeException and leaves the flag
        // false.
        synchronized (disabled) {
            if (!((AtomicBoolean)this.secondary).get()) {
                try {
                    constructor = ((ConstructorSupplier)this.primary).getConstructor();
                } catch (ClassNotFoundException e) {
                    // The extension is missing; remember that and stop trying.
                    ((AtomicBoolean)this.secondary).set(true);
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating extension", e);
                }
            }
        }

        // A null constructor means the extension is unavailable, and callers must handle the null
        // result.
        if (constructor == null) {
            return null;
        }

        try {
            return (StreamExtractor)constructor.newInstance(arguments);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error creating extractor", e);
        }
    }

    /**
     * Runs after a successful resume reply. State must be 1 or 2 and becomes 2, and keep-alive is
     * scheduled only the first time. The pending seek is cleared and the listener gets the start
     * time in microseconds along with the track timings.
     */
    public void handleResume(ResponseParts parts) {
        RtspSession session = (RtspSession)this.secondary;
        int state = session.state;
        StateChecks.checkState(state == 1 || state == 2);
        session.state = 2;
        if (session.keepAlive == null) {
            // Keep-alive fires at half the session timeout, so a timeout of 60000 ms gives pings
            // every 30000 ms.
            long interval = session.timeoutMs / 2L;
            KeepAliveTask task = new KeepAliveTask(session, interval);
            session.keepAlive = task;
            if (!task.started) {
                task.started = true;
                task.handler.postDelayed(task, interval);
            }
        }

        session.pendingSeekUs = MediaUtil.TIME_UNSET;
        long startUs = MediaUtil.msToUs(((SessionTiming)parts.first).startTimeMs);
        FrozenList trackTimings = (FrozenList)parts.second;
        session.playbackListener.onPlaybackStarted(startUs, trackTimings);
    }

    /**
     * Any state except -1 moves to 1. The server's session id and timeout are stored before
     * continueSetup, so later requests and the keep-alive interval use them.
     */
    public void handleSetup(SessionCallback response) {
        RtspSession session = (RtspSession)this.secondary;
        StateChecks.checkState(session.state != -1);
        session.state = 1;
        SessionHeader header = response.sessionHeader;
        session.sessionId = header.sessionId;
        session.timeoutMs = header.timeoutMs;
        session.continueSetup();
    }

    /**
     * Reads the SDP range attribute, where a missing range gives default timing and a malformed
     * one fails with "SDP format error.". It then builds tracks from the description, reporting
     * "No playable track." when there are none and otherwise loading the timeline and marking
     * tracks as loaded.
     */
    public void handlePlay(ResponseParts parts) {
        SessionTiming timing = SessionTiming.DEFAULT;
        String range = ((SessionDescription)parts.second).attributes.get("range");
        RtspSession session = (RtspSession)this.secondary;
        if (range != null) {
            try {
                timing = SessionTiming.parse(range);
            } catch (MalformedDataException e) {
                session.sessionListener.onTimelineRequestFailed("SDP format error.", e);
                return;
            }
        }

        FrozenArrayList tracks = RtspSession.buildTracks(parts, session.uri);
        if (tracks.isEmpty()) {
            session.sessionListener.onTimelineRequestFailed("No playable track.", null);
        } else {
            session.sessionListener.onTimelineLoaded(timing, tracks);
            session.tracksLoaded = true;
        }

    }

    /**
     * Requires state 2 and moves it to 1, clearing the pause flag. A seek stored while pausing
     * restarts playback from that point, converted from microseconds to milliseconds.
     */
    public void handlePause() {
        RtspSession session = (RtspSession)this.secondary;
        StateChecks.checkState(session.state == 2);
        session.state = 1;
        session.pausePending = false;
        long pendingSeekUs = session.pendingSeekUs;
        if (pendingSeekUs != MediaUtil.TIME_UNSET) {
            session.startPlayback(MediaUtil.usToMs(pendingSeekUs));
        }
    }

    /**
     * Reads one constraint set from the parser into a new ConstraintSetData and stores it in the
     * SparseArray held in secondary, keyed by the root tag's id. Only the first "id" attribute is
     * used, and without one nothing is parsed or stored.
     */
    public void loadConstraintSet(Context context, XmlResourceParser parser) {
        ConstraintSetData constraintSet = new ConstraintSetData();
        int attributeCount = parser.getAttributeCount();
        int index = 0;
        while (index < attributeCount) {
            String attributeName = parser.getAttributeName(index);
            String attributeValue = parser.getAttributeValue(index);
            if (attributeName == null || attributeValue == null || !"id".equals(attributeName)) {
                index++;
                continue;
            }
            int identifier;
            // A value with a slash, such as "@+id/header", is resolved by the name after the
            // slash, here "header", in the app's package.
            if (attributeValue.contains("/")) {
                String name = attributeValue.substring(attributeValue.indexOf('/') + 1);
                identifier = context.getResources().getIdentifier(name, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            // Without a slash the id stays -1, and the rest of the value after its first character
            // is parsed as an integer, so "#42" gives 42. A one-character value only logs an error
            // and keeps -1.
            if (identifier == -1) {
                if (attributeValue.length() > 1) {
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            try {
                int eventType = parser.getEventType();
                ConstraintEntry current = null;
                // Reads events until END_DOCUMENT or the closing ConstraintSet tag. Each
                // Constraint, ConstraintOverride, Guideline or Barrier start tag begins an entry,
                // and nested tags fill it in.
                for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType != XmlPullParser.START_DOCUMENT) {
                        int tagType = 3;
                        if (eventType != XmlPullParser.START_TAG) {
                            if (eventType == XmlPullParser.END_TAG) {
                                // End tags are matched in lower case, while the start-tag switch
                                // below compares exact names, so start tags must use the
                                // capitalised spelling.
                                String endTag = parser.getName().toLowerCase(Locale.ROOT);
                                int endType;
                                switch (endTag) {
                                    case "guideline":
                                        endType = 3;
                                        break;
                                    case "constraint":
                                        endType = 1;
                                        break;
                                    case "constraintoverride":
                                        endType = 2;
                                        break;
                                    case "constraintset":
                                        endType = 0;
                                        break;
                                    default:
                                        endType = -1;
                                        break;
                                }
                                // The closing constraint set tag ends parsing.
                                if (endType == 0) {
                                    break;
                                }
                                // Closing a Constraint, ConstraintOverride or Guideline stores the
                                // current entry under its view id and clears it for the next one.
                                if (endType == 1 || endType == 2 || endType == 3) {
                                    constraintSet.constraints.put(current.viewId, current);
                                    current = null;
                                }
                            }
                        } else {
                            String name = parser.getName();
                            switch (name) {
                                case "Layout":
                                    tagType = 6;
                                    break;
                                case "Motion":
                                    tagType = 7;
                                    break;
                                case "ConstraintOverride":
                                    tagType = 1;
                                    break;
                                case "PropertySet":
                                    tagType = 4;
                                    break;
                                case "Transform":
                                    tagType = 5;
                                    break;
                                case "Guideline":
                                    tagType = 2;
                                    break;
                                case "CustomMethod":
                                    tagType = 9;
                                    break;
                                // Barrier keeps the default tag type 3, so it builds an entry
                                // marked as helper type 1.
                                case "Barrier":
                                    break;
                                case "CustomAttribute":
                                    tagType = 8;
                                    break;
                                case "Constraint":
                                    tagType = 0;
                                    break;
                                default:
                                    tagType = -1;
                                    break;
                            }
                            switch (tagType) {
                                case 0:
                                    current = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(parser), false);
                                    break;
                                case 1:
                                    current = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(parser), true);
                                    break;
                                case 2:
                                    current = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(parser), false);
                                    current.layout.isGuideline = true;
                                    break;
                                case 3:
                                    current = ConstraintSetData.fromAttributes(context, Xml.asAttributeSet(parser), false);
                                    current.layout.helperType = 1;
                                    break;
                                case 4:
                                    // Child tags such as PropertySet must appear inside a
                                    // Constraint. Otherwise a RuntimeException reports the
                                    // parser's line number.
                                    if (current == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint "
                                                + parser.getLineNumber());
                                    }
                                    current.propertySet.fill(context, Xml.asAttributeSet(parser));
                                    break;
                                case 5:
                                    if (current == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint "
                                                + parser.getLineNumber());
                                    }
                                    current.transform.fill(context, Xml.asAttributeSet(parser));
                                    break;
                                case 6:
                                    if (current == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint "
                                                + parser.getLineNumber());
                                    }
                                    current.layout.fill(context, Xml.asAttributeSet(parser));
                                    break;
                                case 7:
                                    if (current == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint "
                                                + parser.getLineNumber());
                                    }
                                    current.motion.fill(context, Xml.asAttributeSet(parser));
                                    break;
                                case 8:
                                case 9:
                                    if (current == null) {
                                        throw new RuntimeException("XML parser error must be within a Constraint "
                                                + parser.getLineNumber());
                                    }
                                    CustomAttributeParser.parse(context, parser, current.customAttributes);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        parser.getName();
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ((SparseArray)this.secondary).put(identifier, constraintSet);
            // Stops after the first id attribute, so any later attributes are not read.
            break;
        }
    }

    /**
     * Removes and returns the last value of the tail group, walking toward the head. Empty groups
     * met on the way are unlinked and their keys offered back, and null is returned once only the
     * head is left.
     */
    public Object evictLastEntry() {
        GroupEntry head = (GroupEntry)this.primary;
        GroupEntry last = head.prev;
        while (true) {
            boolean atHead = last.equals(head);
            Object removed = null;
            if (atHead) {
                return null;
            }
            ArrayList values = last.values;
            int size;
            if (values != null) {
                size = values.size();
            } else {
                size = 0;
            }
            // Takes from the end of the value list, so values leave a group in reverse order of
            // insertion.
            if (size > 0) {
                ArrayList lastValues = last.values;
                size--;
                removed = lastValues.remove(size);
            }
            if (removed != null) {
                return removed;
            }
            // Empty group: unlink it and drop its key.
            GroupEntry before = last.prev;
            before.next = last.next;
            last.next.prev = before;
            HashMap entries = (HashMap)this.secondary;
            Object key = last.key;
            entries.remove(key);
            ((PoolableKey)key).offer();
            // last.prev is still valid after unlinking, because only the neighbours' links were
            // changed.
            last = last.prev;
        }
    }

    /**
     * Moves the key's group, new or existing, to just after the head, marking it most recently
     * used, and pops its last value. For a new or empty group the result is null.
     */
    public Object getAndRemoveEntry(PoolableKey key) {
        HashMap entries = (HashMap)this.secondary;
        GroupEntry entry = (GroupEntry)entries.get(key);
        if (entry == null) {
            entry = new GroupEntry(key);
            entries.put(key, entry);
        } else {
            key.offer();
        }

        // Move the entry right after the head.
        GroupEntry previous = entry.prev;
        previous.next = entry.next;
        entry.next.prev = previous;
        GroupEntry head = (GroupEntry)this.primary;
        entry.prev = head;
        entry.next = head.next;
        entry.next.prev = entry;
        entry.prev.next = entry;
        ArrayList values = entry.values;
        int size = 0;
        if (values != null) {
            size = values.size();
        }

        Object result;
        if (size > 0) {
            result = entry.values.remove(size - 1);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Decrements the lock's interest count under this instance's monitor. The count must be at
     * least 1 before the call, or IllegalStateException is thrown.
     */
    public void releaseLock(String key) {
        WriteLock writeLock;
        synchronized (this) {
            Object found = ((HashMap)this.primary).get(key);
            NullChecks.checkNotNull(found, "Argument must not be null");
            writeLock = (WriteLock)found;
            int held = writeLock.interestedThreads;
            if (held < 1) {
                throw new IllegalStateException("Cannot release a lock that is not held, safeKey: " + key
                        + ", interestedThreads: " + writeLock.interestedThreads);
            }
            // When the count reaches 0, the lock leaves the map and is checked to be the same
            // object that was found above. For example, a count of 2 becomes 1 and stays mapped,
            // while 1 becomes 0 and is removed.
            if ((writeLock.interestedThreads = held - 1) == 0) {
                WriteLock removed = (WriteLock)((HashMap)this.primary).remove(key);
                if (!removed.equals(writeLock)) {
                    throw new IllegalStateException("Removed the wrong lock, expected to remove: " + writeLock
                            + ", but actually removed: " + removed + ", safeKey: " + key);
                }
                LockPool pool = (LockPool)this.secondary;
                synchronized ((ArrayDeque)pool.queue) {
                    // At most 10 released locks are kept for reuse, and further ones are dropped.
                    if (((ArrayDeque)pool.queue).size() < 10) {
                        ((ArrayDeque)pool.queue).offer(removed);
                    }
                }
            }
        }

        // The unlock happens outside the monitor, so a thread blocked on this lock does not also
        // wait for this instance's monitor.
        writeLock.lock.unlock();
    }

    /**
     * Builds an unmodifiable copy of the map once and caches it in secondary. Changes to primary
     * after the first call are not seen in the returned map.
     */
    public synchronized Map getReadOnlyMap() {
        if ((Map)this.secondary == null) {
            this.secondary = Collections.unmodifiableMap(new HashMap((HashMap)this.primary));
        }
        return (Map)this.secondary;
    }

    /**
     * Converts a row number to an index into the codeword array. For example, with minRow 10, row
     * 12 gives index 2.
     */
    public int toArrayIndex(int row) {
        return row - ((RowBounds)this.primary).minRow;
    }

    /**
     * The URL text in primary and the error's description are passed to zzo.zzj, and then the
     * pending load in secondary gets zzc(null).
     */
    @Override
    public void zza(zzapv error) {
        String description = error.toString();
        zzo.zzj("Failed to load URL: " + (String)this.primary + "\n" + description);
        ((PendingLoad)this.secondary).zzc(null);
    }

    /**
     * Kinds 6, 21 and 29 have their own formats, and every other kind uses Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 6:
                try (Formatter formatter = new Formatter()) {
                    CodewordEntry[] entries = (CodewordEntry[])this.secondary;
                    int length = entries.length;
                    int row = 0;
                    for (int index = 0; index < length; index++) {
                        CodewordEntry entry = entries[index];
                        if (entry == null) {
                            // Empty slots print as blank row and value columns, and the counter
                            // advances for every slot, so the printed rows are array indexes.
                            formatter.format("%3d:    |   %n", Integer.valueOf(row));
                            row++;
                        } else {
                            formatter.format("%3d: %3d|%3d%n", Integer.valueOf(row), Integer.valueOf(entry.rowNumber),
                                    Integer.valueOf(entry.value));
                            row++;
                        }
                    }
                    return formatter.toString();
                }
            case 21:
                {
                    // Lists groups from most to least recently used as {key:count}, for example
                    // "GroupedLinkedMap( {a:2}, {b:0} )".
                    StringBuilder builder = new StringBuilder("GroupedLinkedMap( ");
                    GroupEntry head = (GroupEntry)this.primary;
                    GroupEntry entry = head.next;
                    boolean hasEntries = false;
                    while (!entry.equals(head)) {
                        builder.append('{');
                        builder.append(entry.key);
                        builder.append(':');
                        ArrayList values = entry.values;
                        builder.append(values != null ? values.size() : 0);
                        builder.append("}, ");
                        entry = entry.next;
                        hasEntries = true;
                    }
                    if (hasEntries) {
                        // Removes the last ", " so the list ends cleanly before " )".
                        builder.delete(builder.length() - 2, builder.length());
                    }
                    return builder.append(" )").toString();
                }
            case 29:
                {
                    // Prints the simple class name of the wrapped instance followed by the query
                    // entries in braces, for example "Request{id=5, name=x}".
                    StringBuilder builder = new StringBuilder(100);
                    builder.append(this.secondary.getClass().getSimpleName());
                    builder.append('{');
                    ArrayList parts = (ArrayList)this.primary;
                    int size = parts.size();
                    for (int index = 0; index < size; index++) {
                        builder.append((String)parts.get(index));
                        if (index < size - 1) {
                            builder.append(", ");
                        }
                    }
                    return builder.append('}').toString();
                }
            default:
                return super.toString();
        }
    }
}
