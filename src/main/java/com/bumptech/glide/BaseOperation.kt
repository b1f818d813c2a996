/*
 * Reports an operation's results through a result callback, and also holds static helpers for text
 * views, logging, threads, message channels and stream reading. Each subclass supplies the
 * callback, the method and the arguments; success and error pass straight to that callback. The
 * text helpers pick a framework call on newer Android and rebuild the same result from the view's
 * paint and font metrics on older versions. Both log helpers build their tag from one shared
 * prefix. The stream reader fills a queue of chunks that joinChunks then merges into one array.
 */
package com.bumptech.glide

import callback.ResultCallback
import channel.ChannelCodec
import channel.Messenger
import messages.MessageChannel
import precomputed.TextParams
import textview.ActionModeCallbackWrapper
import textview.LocaleSymbolsHelper
import textview.TextViewLayoutHelper
import textview.TextViewMetricsHelper
import threads.TaskThread
import webview.DefaultCodec
import webview.SslCertificateApi
import webview.SslCertificateHandler

import com.google.firebase.messaging.LimitedInputStream

import android.graphics.Paint
import android.os.Build
import android.text.InputType
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView

import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.HashMap

/**
 * An abstract operation whose kind is fixed at construction; toString uses kind to choose between
 * detailed and default text.
 */
abstract class BaseOperation(@JvmField val kind: Int) : ResultCallback {

    /**
     * Both success and error forward to the object returned here, so it must not be null when a
     * result arrives.
     */
    abstract fun resultCallback(): ResultCallback

    abstract fun method(): String?

    abstract fun argument(key: String?): Any?

    abstract fun continueOnError(): Boolean

    abstract fun inTransaction(): Boolean

    abstract fun o(): String

    abstract fun setCancelled(cancelled: Boolean)

    abstract fun setInTransaction(inTransaction: Boolean)

    abstract fun n(databaseVersion: Int, options: ArrayList<*>?, withId: Boolean): String

    /**
     * Gives true only when the "noResult" argument equals Boolean true; a missing, null or
     * non-Boolean value gives false.
     */
    open fun noResult(): Boolean = argument("noResult") == true

    override fun success(response: Serializable?) {
        resultCallback().success(response)
    }

    override fun error(method: String?, args: HashMap<*, *>?) {
        resultCallback().error(method, args)
    }

    override fun toString(): String {
        // Only type 10 prints method() with the sql and arguments values. Every other type uses the
        // default text.
        return when (kind) {
            10 ->
                "${method()} ${argument("sql") as String?} ${
                    argument("arguments") as List<*>?
                }"
            else -> super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun getTextMetricsParams(textView: TextView): TextParams {
            // On P and later the framework supplies the params; older versions rebuild them from a
            // new TextPaint built from the view's paint, plus break strategy, hyphenation and a
            // direction heuristic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return TextParams(TextViewMetricsHelper.getTextMetricsParams(textView))
            } else {
                val paint = TextPaint(textView.paint)
                val breakStrategy = TextViewLayoutHelper.getBreakStrategy(textView)
                val hyphenationFrequency = TextViewLayoutHelper.getHyphenationFrequency(textView)
                // The checks run in order and the first match wins: a password transformation
                // forces LTR, then an explicit text direction, then the layout direction as a
                // fallback.
                val heuristic =
                    when {
                        textView.transformationMethod is PasswordTransformationMethod ->
                            TextDirectionHeuristics.LTR
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                            (textView.inputType and InputType.TYPE_MASK_CLASS) ==
                                InputType.TYPE_CLASS_PHONE ->
                            when (
                                Character.getDirectionality(
                                    TextViewMetricsHelper
                                        .getDigitStrings(LocaleSymbolsHelper.getSymbols(textView.textLocale))[0]
                                        .codePointAt(0),
                                )
                            ) {
                                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                                -> TextDirectionHeuristics.RTL
                                else -> TextDirectionHeuristics.LTR
                            }
                        // For example, TEXT_DIRECTION_RTL gives RTL whatever the text content is.
                        textView.textDirection == View.TEXT_DIRECTION_RTL -> TextDirectionHeuristics.RTL
                        textView.textDirection == View.TEXT_DIRECTION_LTR -> TextDirectionHeuristics.LTR
                        textView.textDirection == View.TEXT_DIRECTION_FIRST_STRONG_RTL ->
                            TextDirectionHeuristics.FIRSTSTRONG_RTL
                        textView.textDirection == View.TEXT_DIRECTION_FIRST_STRONG_LTR ->
                            TextDirectionHeuristics.FIRSTSTRONG_LTR
                        textView.textDirection == View.TEXT_DIRECTION_ANY_RTL ->
                            TextDirectionHeuristics.ANYRTL_LTR
                        textView.textDirection == View.TEXT_DIRECTION_LOCALE ->
                            TextDirectionHeuristics.LOCALE
                        // This is reached only when no explicit text direction matched: an RTL
                        // layout gives FIRSTSTRONG_RTL and any other layout gives FIRSTSTRONG_LTR.
                        textView.layoutDirection == View.LAYOUT_DIRECTION_RTL ->
                            TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> TextDirectionHeuristics.FIRSTSTRONG_LTR
                    }
                return TextParams(paint, heuristic, breakStrategy, hyphenationFrequency)
            }
        }

        /**
         * Wraps only on API 27 or lower and only a non-null delegate that is not already a
         * wrapper, so calling this again on its own result gives back the same wrapper.
         */
        @JvmStatic
        fun wrapCustomSelectionActionModeCallback(
            delegate: ActionMode.Callback?,
            textView: TextView,
        ): ActionMode.Callback? =
            if (Build.VERSION.SDK_INT <= 27 &&
                delegate !is ActionModeCallbackWrapper &&
                delegate != null
            ) {
                ActionModeCallbackWrapper(delegate, textView)
            } else {
                delegate
            }

        @JvmStatic
        fun unwrapCustomSelectionActionModeCallback(actionModeCallback: ActionMode.Callback?): ActionMode.Callback? =
            if (actionModeCallback is ActionModeCallbackWrapper) {
                // This reverses wrapCustomSelectionActionModeCallback: a wrapper yields the callback it holds, and anything else is
                // returned as is.
                actionModeCallback.wrapped
            } else {
                actionModeCallback
            }

        @JvmStatic
        fun setFirstBaselineToTopHeight(textView: TextView, topPadding: Int) {
            // A negative distance is rejected with an IllegalArgumentException that has no
            // message.
            if (topPadding < 0) {
                throw IllegalArgumentException()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TextViewMetricsHelper.setFirstBaselineToTopHeight(textView, topPadding)
                return
            }

            // Font top and ascent are negative, measured upward from the baseline, so adding one
            // to topPadding gives the padding left above the first line.
            val metrics: Paint.FontMetricsInt = textView.paint.fontMetricsInt
            val lineHeight: Int =
                if (textView.includeFontPadding) {
                    metrics.top
                } else {
                    metrics.ascent
                }
            // For example, with topPadding 40 and ascent -30, the top padding becomes 10, placing
            // the first baseline 40 px below the top. When topPadding is 30 or less, the padding
            // stays as it is.
            if (topPadding > kotlin.math.abs(lineHeight)) {
                textView.setPadding(
                    textView.paddingLeft,
                    topPadding + lineHeight,
                    textView.paddingRight,
                    textView.paddingBottom,
                )
            }
        }

        @JvmStatic
        fun setLastBaselineToBottomHeight(textView: TextView, bottomPadding: Int) {
            if (bottomPadding < 0) {
                throw IllegalArgumentException()
            }
            val metrics: Paint.FontMetricsInt = textView.paint.fontMetricsInt
            // Bottom and descent are positive, measured downward from the baseline.
            val lineDescent: Int =
                if (textView.includeFontPadding) {
                    metrics.bottom
                } else {
                    metrics.descent
                }
            // For example, with bottomPadding 20 and descent 8, the bottom padding becomes 12.
            // When the request is 8 or less, the padding stays as it is.
            if (bottomPadding > kotlin.math.abs(lineDescent)) {
                textView.setPadding(
                    textView.paddingLeft,
                    textView.paddingTop,
                    textView.paddingRight,
                    bottomPadding - lineDescent,
                )
            }
        }

        @JvmStatic
        fun isCausedByInterruption(exception: Throwable): Boolean {
            // Walks the cause chain from the exception itself; for example, an IOException caused
            // by an InterruptedException gives true.
            var cause: Throwable? = exception
            while (cause != null) {
                if (cause is InterruptedException) {
                    return true
                }
                // A throwable that names itself as its own cause ends the walk here.
                if (cause == cause.cause) {
                    return false
                }
                cause = cause.cause
            }
            return false
        }

        @JvmStatic
        fun logError(error: Exception?, logger: String, message: String?) {
            // The tag is the shared prefix plus logger, and the message is logged only if that tag
            // is loggable at ERROR.
            if (Log.isLoggable(TAG_PREFIX + logger, Log.ERROR)) {
                Log.e(TAG_PREFIX + logger, message, error)
            }
        }

        @JvmStatic
        fun logDebug(error: Any?, logger: String, message: String) {
            if (Log.isLoggable(TAG_PREFIX + logger, Log.DEBUG)) {
                // message is used as a format string with error as its only argument, so a message
                // such as "failed: %s" places the error in the text; formatting happens only when
                // DEBUG is loggable.
                Log.d(TAG_PREFIX + logger, message.format(error))
            }
        }

        @JvmStatic
        fun startTaskThread(block: () -> Unit) {
            TaskThread(block, 1).start()
        }

        @JvmStatic
        fun setUpSslCertificateApi(binaryMessenger: Messenger, api: SslCertificateApi?) {
            // Uses the codec from the api's registry, or DefaultCodec(0) when the api or its
            // registry is null; all five channels share this codec.
            val codec: ChannelCodec = api?.registry?.getCodec() ?: DefaultCodec(0)
            val issuedByChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy", codec, null,
            )
            // Each of the five channels gets its own handler, numbered 0 to 4 in channel order. A
            // null api instead sets a null handler on every one of those channels.
            if (api != null) {
                issuedByChannel.setMessageHandler(SslCertificateHandler(api, 0))
            } else {
                issuedByChannel.setMessageHandler(null)
            }
            val issuedToChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo", codec, null,
            )
            if (api != null) {
                issuedToChannel.setMessageHandler(SslCertificateHandler(api, 1))
            } else {
                issuedToChannel.setMessageHandler(null)
            }
            val notAfterChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch", codec, null,
            )
            if (api != null) {
                notAfterChannel.setMessageHandler(SslCertificateHandler(api, 2))
            } else {
                notAfterChannel.setMessageHandler(null)
            }
            val notBeforeChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch", codec, null,
            )
            if (api != null) {
                notBeforeChannel.setMessageHandler(SslCertificateHandler(api, 3))
            } else {
                notBeforeChannel.setMessageHandler(null)
            }
            val certificateChannel = MessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate", codec, null,
            )
            if (api != null) {
                certificateChannel.setMessageHandler(SslCertificateHandler(api, 4))
            } else {
                certificateChannel.setMessageHandler(null)
            }
        }

        @JvmStatic
        fun joinChunks(chunks: ArrayDeque<ByteArray>, remainingBytes: Int): ByteArray {
            // An empty deque gives an empty array.
            if (chunks.isEmpty()) {
                return ByteArray(0)
            }
            var remainingBytes = remainingBytes
            val result = chunks.remove()
            // A first chunk whose size equals the requested length is returned as is, with no
            // copy.
            if (result.size == remainingBytes) {
                return result
            }
            val resultLength = remainingBytes
            remainingBytes -= result.size
            // copyOf pads or truncates the first chunk to the requested length. For example, with
            // chunks of 128 and 512 bytes and remainingBytes 300, tmp holds the first 128 bytes,
            // then 172 bytes from the second chunk go to index 128. If the first chunk is longer
            // than the request, the loop is skipped and the truncated copy is returned.
            val tmp = result.copyOf(resultLength)
            var offset = 0
            while (remainingBytes > 0) {
                val chunk: ByteArray = chunks.remove()
                // offset holds the number of bytes taken from this chunk, which is never more than
                // what is still owed.
                offset = Math.min(remainingBytes, chunk.size)
                System.arraycopy(chunk, 0, tmp, resultLength - remainingBytes, offset)
                remainingBytes -= offset
            }
            return tmp
        }

        /**
         * The prefix shared by both log helpers.
         */
        private val TAG_PREFIX: String = "TRuntime."

        // Reads into growing chunks (up to 2147483639 bytes in total) and joins them at the end.
        @JvmStatic
        @Throws(IOException::class)
        fun toByteArray(stream: LimitedInputStream): ByteArray {
            val chunks = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so the first buffer is max(128, 0) = 128 bytes, which is
            // under the 8192 cap.
            var bufLen = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var totalRead = 0
            while (totalRead < 2147483639) {
                // The last chunk is trimmed so that the total never passes the limit.
                val chunkSize = Math.min(bufLen, 2147483639 - totalRead)
                val buf = ByteArray(chunkSize)
                chunks.add(buf)
                var offset = 0
                // Each buffer is filled completely before the next one is allocated, because a
                // single read may return fewer bytes than asked.
                while (offset < chunkSize) {
                    val nread: Int = stream.read(buf, offset, chunkSize - offset)
                    // At end of stream, the join uses the real byte count, so the unfilled tail of
                    // the last chunk is dropped.
                    if (nread == -1) {
                        return joinChunks(chunks, totalRead)
                    }
                    offset += nread
                    totalRead += nread
                }
                // Sizes grow by four below 4096 and by two above, so 128, 512, 2048, 8192, 16384
                // and so on. Long arithmetic and the clamp keep the size from overflowing Int.
                val newCapacity = bufLen.toLong() * (if (bufLen < 4096) 4 else 2)
                bufLen =
                    if (newCapacity > Int.MAX_VALUE) {
                        Int.MAX_VALUE
                    } else if (newCapacity < Int.MIN_VALUE) {
                        Int.MIN_VALUE
                    } else {
                        newCapacity.toInt()
                    }
            }
            // Once the limit is filled, one more byte is read; any data beyond the limit raises
            // OutOfMemoryError.
            if (stream.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            // Reached only when exactly the limit was read, so the join asks for the full length.
            return joinChunks(chunks, 2147483639)
        }
    }
}
