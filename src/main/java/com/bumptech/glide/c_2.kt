/*
 * Static helpers for several separate jobs, all gathered in one companion object. The URL helpers
 * form one pipeline: u splits both strings with m into scheme, authority, path and query
 * boundaries, picks a resolution case, and copies the chosen base prefix and the reference into a
 * StringBuilder. It then hands the path range to t, which removes dot segments in place, and v
 * only parses that result as a Uri. Other groups cover input-method extras, bundle unparcelling,
 * argument checks, emoji font lookup and metadata parsing, typed-attribute reading, edge-effect
 * pulls, thumbnail encoding, coroutine start-up and bounded system properties. Within these, e
 * relies on d, j and i rely on n, and z delegates to y.
 */
package com.bumptech.glide

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.widget.EdgeEffect

import color.ComplexColor

import compat.SignatureReader

import coroutine.FailedState
import coroutine.JobStates

import decoder.VideoFrameDecoder

import edge.EdgeEffectApi31
import edge.EdgeEffectBase

import emoji.FontEmojiConfig
import emoji.FontMetadataLoader
import emoji.SignatureReaderApi28
import emoji.SignatureReaderBase

import handler.ResultHandler

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Method
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.reflect.KClass

import media.MediaUtil

import metadata.MetadataTable

import org.xmlpull.v1.XmlPullParser

import provider.FontQuery

import request.BlockingTarget
import request.LoadOptions

import scope.ScopedCoroutine

import signature.ValueKey

import thumbnail.ThumbnailRequest

import util.RunExecutors

abstract class c_2 {
    companion object {
        @JvmField
        var a: Boolean? = null

        @JvmStatic
        fun m(str: String): IntArray {
            var pathEnd: Int
            var queryEnd: Int
            val out = IntArray(4)
            if (TextUtils.isEmpty(str)) {
                out[0] = -1
                return out
            }
            pathEnd = str.length
            val fragStart = str.indexOf('#')
            if (fragStart != -1) {
                pathEnd = fragStart
            }
            val queryStart = str.indexOf('?')
            // A '?' after the '#' belongs to the fragment, so it is ignored and the path then ends
            // where the fragment starts.
            if (queryStart != -1 && queryStart <= pathEnd) {
                queryEnd = queryStart
            } else {
                queryEnd = pathEnd
            }
            // delimEnd bounds the scheme search: a colon only marks a scheme when no '/' comes
            // before it.
            var delimEnd = str.indexOf('/')
            if (delimEnd == -1 || delimEnd > queryEnd) {
                delimEnd = queryEnd
            }
            // Example: in "a/b:c" the colon at 3 lies past the slash at 1, so schemeEnd is -1 and
            // the string is read as a relative path.
            val schemeEnd = str.indexOf(':').let { if (it > delimEnd) -1 else it }
            var authEnd: Int
            // With schemeEnd at -1 this checks indexes 0 and 1, so "//host/x" also gets an
            // authority, ending at the next '/' or at the path end. Without "//", authEnd falls
            // just past the colon, or at 0 for a schemeless string, meaning an empty authority.
            if (schemeEnd + 2 < queryEnd && str[schemeEnd + 1] == '/' && str[schemeEnd + 2] == '/') {
                authEnd = str.indexOf('/', schemeEnd + 3)
                if (authEnd == -1 || authEnd > queryEnd) {
                    authEnd = queryEnd
                }
            } else {
                authEnd = schemeEnd + 1
            }
            out[0] = schemeEnd
            out[1] = authEnd
            out[2] = queryEnd
            out[3] = pathEnd
            return out
        }

        @JvmStatic
        fun t(uri: StringBuilder, start: Int, end: Int): String {
            // An empty or inverted range leaves the text unchanged.
            if (start >= end) return uri.toString()
            var start = start
            var end = end
            // A leading slash is kept and never treated as a segment, so deletions start after it.
            if (uri[start] == '/') start++
            var next: Int
            var segStart = start
            var segEnd = start
            while (segEnd <= end) {
                // next is one past the slash ending this segment, or end for the last segment, so
                // deleting segStart..next removes the segment together with its trailing slash.
                next =
                    if (segEnd == end) segEnd else if (uri[segEnd] != '/') {
                        segEnd++
                        continue
                    } else segEnd + 1
                if (segEnd == segStart + 1 && uri[segStart] == '.') {
                    uri.delete(segStart, next)
                    end -= next - segStart
                } else {
                    if (segEnd == segStart + 2 && uri[segStart] == '.' && uri[segStart + 1] == '.') {
                        // Searching from segStart - 2 skips the slash just before "..", so slash
                        // lands on the start of the previous segment. removeStart is clamped to
                        // start, so a leading ".." is dropped instead of reaching above the path:
                        // "/../a" becomes "/a".
                        val slash = uri.lastIndexOf("/", segStart - 2) + 1
                        val removeStart = if (slash > start) slash else start
                        uri.delete(removeStart, next)
                        end -= next - removeStart
                        // Scanning resumes where the removed parent segment began, because the
                        // text after it has shifted left.
                        segStart = slash
                    } else {
                        segStart = segEnd + 1
                    }
                }
                segEnd = segStart
            }
            return uri.toString()
        }

        @JvmStatic
        fun u(baseUrl: String?, url: String?): String {
            val baseUrlNonNull = baseUrl ?: ""
            val urlNonNull = url ?: ""
            val builder = StringBuilder()
            val urlIndices = m(urlNonNull)
            if (urlIndices[0] != -1) {
                // url is an absolute URL.
                builder.append(urlNonNull)
                return t(builder, urlIndices[1], urlIndices[2])
            }
            val baseIndices = m(baseUrlNonNull)
            if (urlIndices[3] == 0) {
                // URL is only a fragment.
                return builder.append(baseUrlNonNull, 0, baseIndices[3]).append(urlNonNull).toString()
            }
            if (urlIndices[2] == 0) {
                // URL is only a query string and/or fragment.
                return builder.append(baseUrlNonNull, 0, baseIndices[2]).append(urlNonNull).toString()
            }
            // A nonzero authority end means the url began with "//", since a schemeless string
            // without it yields 0.
            if (urlIndices[1] != 0) {
                // URL contains a host + path or just a host.
                val hostAndPathStart = baseIndices[0] + 1
                builder.append(baseUrlNonNull, 0, hostAndPathStart).append(urlNonNull)
                return t(
                    builder,
                    hostAndPathStart + urlIndices[1],
                    hostAndPathStart + urlIndices[2]
                )
            }
            if (urlNonNull[urlIndices[1]] == '/') {
                // URL contains an absolute path.
                builder.append(baseUrlNonNull, 0, baseIndices[1]).append(urlNonNull)
                // baseIndices[1] is where the base authority ends; the path is normalized from there.
                return t(builder, baseIndices[1], baseIndices[1] + urlIndices[2])
            }
            if (baseIndices[0] + 2 < baseIndices[1] && baseIndices[1] == baseIndices[2]) {
                // Empty base path.
                builder.append(baseUrlNonNull, 0, baseIndices[1]).append('/').append(urlNonNull)
                return t(builder, baseIndices[1], baseIndices[1] + 1 + urlIndices[2])
            }
            // Common case of a relative path in a base with a non-empty path.
            val baseSlash = baseUrlNonNull.lastIndexOf('/', baseIndices[2] - 1)
            val baseLimit = if (baseSlash == -1) baseIndices[1] else baseSlash + 1
            builder.append(baseUrlNonNull, 0, baseLimit).append(urlNonNull)
            return t(builder, baseIndices[1], baseLimit + urlIndices[2])
        }

        @JvmStatic
        fun v(baseUrl: String?, url: String?): Uri {
            return Uri.parse(u(baseUrl, url))
        }

        @JvmStatic
        fun w(info: EditorInfo, sequence: CharSequence?, start: Int, end: Int) {
            if (info.extras == null) {
                info.extras = Bundle()
            }
            val text = if (sequence != null) SpannableStringBuilder(sequence) else null
            info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", start)
            info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", end)
        }

        @JvmStatic
        fun A(bundle: Bundle?): Bundle? {
            if (bundle == null) {
                return null
            }
            bundle.classLoader = c_2::class.java.classLoader
            return try {
                bundle.isEmpty // triggers Bundle unparcelling
                bundle
            } catch (e: BadParcelableException) {
                Log.e("MediaSessionCompat", "Could not unparcel the data.")
                null
            }
        }

        @JvmStatic
        fun B(reason: String?, block: () -> Boolean): Boolean {
            return try {
                val result = block()
                if (!result && reason != null) {
                    Log.e("ReflectionGuard", reason)
                }
                result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${reason ?: ""}")
                false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${reason ?: ""}")
                false
            }
        }

        @JvmStatic
        fun SpannableStringBuilder.a(span: Any, start: Int, end: Int) {
            for (existing in getSpans(start, end, span.javaClass)) {
                if (getSpanStart(existing) == start && getSpanEnd(existing) == end) {
                    if (getSpanFlags(existing) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                        removeSpan(existing)
                    }
                }
            }
            setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        @JvmStatic
        fun b(message: String, condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun c(value: Float, name: String) {
            require(!value.isNaN()) { "$name must not be NaN" }
            require(!value.isInfinite()) { "$name must not be infinite" }
        }

        @JvmStatic
        fun d(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun e(context: Context): FontEmojiConfig? {
            val resolver: SignatureReader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) SignatureReaderApi28() else SignatureReaderBase()
            val pm = context.packageManager
            // d throws NullPointerException if the package manager is null.
            d(pm, "Package manager required to locate emoji font provider")

            var providerInfo: ProviderInfo? = null

            // Find an emoji font provider that belongs to a system app.
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            val providers = pm.queryIntentContentProviders(intent, 0)
            for (info in providers) {
                providerInfo = info.providerInfo
                if (providerInfo == null) continue
                val applicationInfo = providerInfo.applicationInfo
                if (applicationInfo != null &&
                    (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    break
                }
                // Reset so that, when no provider qualifies, the last non-system entry is not used
                // after the loop.
                providerInfo = null
            }
            var providerConfig: FontQuery? = null
            if (providerInfo != null) {
                try {
                    val authority = providerInfo.authority
                    val packageName = providerInfo.packageName
                    val signatures = resolver.readSignatures(pm, packageName)
                    val certificates = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        certificates.add(signature.toByteArray())
                    }
                    providerConfig = FontQuery(
                        authority, packageName,
                        "emojicompat-emoji-font",
                        Collections.singletonList(certificates)
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // A missing provider package leaves providerConfig null, so the method returns
                    // null.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                }
            }
            return if (providerConfig != null) {
                FontEmojiConfig(FontMetadataLoader(context, providerConfig))
            } else {
                null
            }
        }

        @JvmStatic
        fun o(e: Throwable): Boolean {
            return if (MediaUtil.sdkInt == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (e is NoSuchMethodError) {
                    if (e.message?.contains("Landroid/media/NotProvisionedException;.<init>(") == true) {
                        return true
                    }
                }
                false
            } else {
                false
            }
        }

        @JvmStatic
        fun p(e: Throwable): Boolean {
            return if (MediaUtil.sdkInt == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (e is NoSuchMethodError) {
                    if (e.message?.contains("Landroid/media/ResourceBusyException;.<init>(") == true) {
                        return true
                    }
                }
                false
            } else {
                false
            }
        }

        @JvmStatic
        fun f(method: Method, kClass: KClass<*>): Boolean {
            return method.returnType == kClass.java
        }

        @JvmStatic
        fun g(ctx: Context, attr: Int, defAttr: Int): Int {
            val out = TypedValue()
            ctx.theme.resolveAttribute(attr, out, true)
            return if (out.resourceId != 0) attr else defAttr
        }

        @JvmStatic
        fun n(parser: XmlPullParser, attrName: String): Boolean {
            return parser.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                attrName
            ) != null
        }

        /**
         * Returns the string at arrayIndex only when the XML itself declares attrName, so a value
         * supplied only by a theme or style yields null.
         */
        @JvmStatic
        fun j(
            sa: TypedArray, parser: XmlResourceParser,
            attrName: String, arrayIndex: Int
        ): String? {
            return if (!n(parser, attrName)) {
                null
            } else sa.getString(arrayIndex)
        }

        @JvmStatic
        fun k(arr: TypedArray, index: Int, fallbackIndex: Int): String? {
            return arr.getString(index) ?: arr.getString(fallbackIndex)
        }

        /**
         * Loads into a width-by-height target with the frame time set to timeMs, compresses with
         * format and quality, and passes the bytes to resultHandler. Any exception is reported
         * through error instead.
         */
        @JvmStatic
        fun l(
            context: Context,
            request: ThumbnailRequest,
            width: Int,
            height: Int,
            format: Bitmap.CompressFormat,
            quality: Int,
            timeMs: Long,
            resultHandler: ResultHandler
        ) {
            try {
                val options = LoadOptions().set(VideoFrameDecoder.FRAME_TIME, timeMs).priority(h_2.IMMEDIATE)
                val builder = b_2.d(context)
                    .l()
                    .r(options)
                    .v(request.source())
                    .k(ValueKey(request.key))

                val target = BlockingTarget(width, height)
                builder.u(target, target, RunExecutors.direct)
                val bitmap = target.get()
                val outputStream = ByteArrayOutputStream()
                // quality is passed through to Bitmap.compress, which expects 0..100 and ignores
                // it for lossless formats such as PNG.
                bitmap.compress(format, quality, outputStream)
                resultHandler.success(outputStream.toByteArray())
            } catch (e: Exception) {
                // The error code is fixed, the exception's toString becomes the message, and no
                // details are sent.
                resultHandler.error("Thumbnail request error", e.toString(), null)
            }
        }

        @JvmStatic
        fun i(
            sa: TypedArray, parser: XmlPullParser, theme: Resources.Theme?,
            attrName: String, arrayIndex: Int
        ): ComplexColor {
            if (n(parser, attrName)) {
                val value = TypedValue()
                sa.getValue(arrayIndex, value)
                val isColorType = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                // A plain color value needs no inflation.
                if (isColorType) {
                    return ComplexColor(null, null, value.data)
                }
                val res = sa.resources
                val resId = sa.getResourceId(arrayIndex, 0)
                val complexColor = try {
                    ComplexColor.inflate(res, resId, theme)
                } catch (e: Exception) {
                    Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e)
                    null
                }
                if (complexColor != null) {
                    return complexColor
                }
            }
            return ComplexColor(null, null, Color.TRANSPARENT)
        }

        @JvmStatic
        fun h(edgeEffect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.getDistance(edgeEffect)
            }
            return 0f
        }

        @JvmStatic
        fun r(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement)
            }
            EdgeEffectBase.onPull(edgeEffect, deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun q(
            res: Resources,
            theme: Resources.Theme?,
            set: AttributeSet?,
            attrs: IntArray
        ): TypedArray {
            return if (theme == null) {
                res.obtainAttributes(set, attrs)
            } else {
                theme.obtainStyledAttributes(set, attrs, 0, 0)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun s(buffer: MappedByteBuffer): MetadataTable {
            val input = buffer.duplicate()
            input.order(ByteOrder.BIG_ENDIAN)

            // skip the version
            input.position(input.position() + 4)
            // table count
            val tableCount: Int = input.short.toInt() and 0xffff
            // A count above 100 is rejected before scanning, which bounds the loop.
            val limit = 100
            if (tableCount > limit) {
                throw IOException("Cannot read metadata.")
            }
            // Skips the remaining 6 header bytes, leaving the position at the first 16-byte table
            // record.
            input.position(input.position() + 6)

            // Look for the "meta" table.
            var offset: Long = -1
            // Each record holds tag, checksum, offset and length. Offsets are unsigned 32-bit,
            // hence the mask into a Long.
            for (i in 0 until tableCount) {
                val tag = input.int
                // skip the checksum
                input.position(input.position() + 4)
                val tableOffset = input.int.toLong() and 0xffffffffL
                // skip the length
                input.position(input.position() + 4)
                if (1835365473 == tag) {
                    offset = tableOffset
                    break
                }
            }
            if (offset != -1L) {
                // The table offset counts from the start of the file, so it is turned into a move
                // relative to the current position.
                val skip = (offset - input.position()).toInt()
                input.position(input.position() + skip)
                // reserved
                input.position(input.position() + 12)
                // Count of 12-byte entries. Each entry holds a tag, an offset from the meta table
                // start, and a length that is read and discarded.
                val listSize: Long = input.int.toLong() and 0xffffffffL
                var index = 0
                while (index < listSize) {
                    val currentListTag = input.int
                    val listOffset = input.int.toLong() and 0xffffffffL
                    input.int
                    // "Emji" or "emji" list
                    if (1164798569 == currentListTag || 1701669481 == currentListTag) {
                        // The entry's offset is relative to the meta table, so offset is added to
                        // it.
                        input.position((listOffset + offset).toInt())
                        val metadataList = MetadataTable()
                        // From here the data is little-endian. The first Int is the distance to
                        // the root, the Int at the root is subtracted from the root's position to
                        // find its vtable, and the vtable's first Short is its size.
                        input.order(ByteOrder.LITTLE_ENDIAN)
                        val rootOffset = input.getInt(input.position())
                        val rootPosition = input.position() + rootOffset
                        metadataList.buffer = input
                        metadataList.position = rootPosition
                        metadataList.vtableStart = rootPosition - input.getInt(rootPosition)
                        metadataList.vtableSize = metadataList.buffer.getShort(metadataList.vtableStart).toInt()
                        return metadataList
                    }
                    index++
                }
            }
            // Reached when there is no meta table, or no matching entry in it.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun <T> x(
            outer: ScopedCoroutine<T>,
            inner: ScopedCoroutine<T>,
            block: suspend ScopedCoroutine<T>.() -> T
        ): Any? {
            val result = try {
                block.startCoroutineUninterceptedOrReturn(inner, outer)
            } catch (e: Throwable) {
                FailedState(e, false)
            }
            var outcome: Any? = COROUTINE_SUSPENDED
            if (result !== COROUTINE_SUSPENDED) {
                val state = outer.completeOnce(result)
                if (state !== JobStates.WAITING_CHILDREN) {
                    if (state is FailedState) throw state.cause
                    outcome = JobStates.unbox(state)
                }
            }
            return outcome
        }

        /**
         * Reads a [Long] system property, which must lie within [min]..[max].
         */
        @JvmStatic
        @Suppress("SameParameterValue")
        fun y(name: String, default: Long, min: Long, max: Long): Long {
            // An absent property, or a SecurityException while reading it, returns default without
            // checking it against the range. A value that is not a Long, or lies outside min..max,
            // throws IllegalStateException through error. Example: "12" with range 1..10 fails,
            // while "7" returns 7.
            val value = (try {
                System.getProperty(name)
            } catch (e: SecurityException) {
                null
            }) ?: return default
            val parsed = value.toLongOrNull() ?: error("System property '${name}' has unrecognized value '${value}'")
            if (parsed !in min..max) {
                error("System property '${name}' should be in range $min..$max, but is '$parsed'")
            }
            return parsed
        }

        /**
         * Reads an [Int] system property; flag bits 4 and 8 replace [min] with 1 and [max] with [Integer.MAX_VALUE].
         */
        @JvmStatic
        @Suppress("SameParameterValue")
        fun z(name: String, default: Int, min: Int, max: Int, flags: Int): Int {
            // Example: flags 4 gives min 1, and flags 12 gives 1..Integer.MAX_VALUE. Every bound
            // fits in an Int, so a value that passes y converts back to Int without loss, and
            // default is an Int as well.
            return y(name, default.toLong(), if ((flags and 4) != 0) 1L else min.toLong(),
                if ((flags and 8) != 0) Integer.MAX_VALUE.toLong() else max.toLong()).toInt()
        }

    }

}
