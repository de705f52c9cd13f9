/*
 * Robolectric tests for c_2 helpers, each against a fixture built here. e is checked against an
 * emoji provider installed in the shadow PackageManager, i against attribute sets, and s against a
 * small font written by font. o and p run with SDK_INT forced to 34, and r and h with an
 * EdgeEffect that records its pulls.
 */
package com.bumptech.glide

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.os.Build
import android.widget.EdgeEffect

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class C2SupportTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Installs a package whose provider answers the emoji-font intent and whose signing info holds
     * one signature of bytes 1, 2, 3. flags decides whether the app counts as a system app.
     */
    private fun installEmojiProvider(flags: Int) {
        val provider = ProviderInfo().apply {
            authority = "fonts.emoji"
            packageName = "fonts.provider"
            name = "EmojiProvider"
            applicationInfo = ApplicationInfo().apply { packageName = "fonts.provider"; this.flags = flags }
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "fonts.provider"
            applicationInfo = provider.applicationInfo
            providers = arrayOf(provider)
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        })
        // The shadow resolves the intent only to ResolveInfo entries added this way.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = provider }
        )
    }

    @Test
    fun eFindsTheSystemEmojiFontProvider() {
        installEmojiProvider(ApplicationInfo.FLAG_SYSTEM)
        // The test expects the query's authority and package to come from the installed provider,
        // and its certificates to form one set holding that one signature's bytes.
        val query = c_2.e(context)!!.loader.query
        assertEquals(listOf("fonts.emoji", "fonts.provider", "emojicompat-emoji-font"),
            listOf(query.authority, query.packageName, query.query))
        assertArrayEquals(byteArrayOf(1, 2, 3), query.certificates.single().single())
    }

    @Test
    fun eIgnoresAProviderOutsideTheSystem() {
        installEmojiProvider(0)
        // The same provider without FLAG_SYSTEM is expected to give no config at all.
        assertNull(c_2.e(context))
    }

    @Test
    fun iReadsAPlainColourASelectorOrTransparent() {
        // Builds a one-attribute set, or an empty one for null, styles it, and returns the list if
        // i found one, else the plain colour.
        fun colorOf(value: String?): Any {
            val builder = Robolectric.buildAttributeSet()
            if (value != null) builder.addAttribute(android.R.attr.textColor, value)
            val set = builder.build()
            val array = context.obtainStyledAttributes(set, intArrayOf(android.R.attr.textColor))
            val color = c_2.i(array, set as XmlPullParser, context.theme, "textColor", 0)
            return color.colorStateList ?: color.color
        }
        assertEquals(Color.RED, colorOf("#ff0000"))
        assertEquals(context.getColorStateList(android.R.color.primary_text_dark).defaultColor,
            (colorOf("@android:color/primary_text_dark") as android.content.res.ColorStateList).defaultColor)
        // With no textColor at all, the expected colour is Color.TRANSPARENT, which is 0.
        assertEquals(Color.TRANSPARENT, colorOf(null))
    }

    /** A font with one table, tagged tableTag, that holds an "Emji" list whose root lies at 68. */
    private fun font(tableTag: String): File {
        val bytes = ByteBuffer.allocate(72)
        bytes.putInt(0x10000).putShort(1).position(12)
        bytes.put(tableTag.toByteArray()).putInt(0).putInt(28).putInt(44)
        bytes.position(40)
        bytes.putInt(1).put("Emji".toByteArray()).putInt(32).putInt(12)
        // These absolute writes are little-endian; everything written before them uses
        // ByteBuffer's default big-endian.
        bytes.order(ByteOrder.LITTLE_ENDIAN).putInt(60, 8).putShort(64, 6).putInt(68, 4)
        return File.createTempFile("emoji", ".ttf").apply { writeBytes(bytes.array()) }
    }

    @Test
    fun sFindsTheEmojiMetadataTable() {
        FileChannel.open(font("meta").toPath()).use { channel ->
            val table = c_2.s(channel.map(FileChannel.MapMode.READ_ONLY, 0, 72))
            // The test expects the root at 68, as the comment on font says, and a vtable that
            // starts at 64 and is 6 bytes long.
            assertEquals(listOf(68, 64, 6), listOf(table.position, table.vtableStart, table.vtableSize))
        }
        FileChannel.open(font("head").toPath()).use { channel ->
            assertThrows(IOException::class.java) { c_2.s(channel.map(FileChannel.MapMode.READ_ONLY, 0, 72)) }
        }
    }

    @Test
    fun oAndPRecogniseTheirErrorOnlyOnApi34() {
        val notProvisioned = NoSuchMethodError("Landroid/media/NotProvisionedException;.<init>(Ljava/lang/String;)V")
        val resourceBusy = NoSuchMethodError("Landroid/media/ResourceBusyException;.<init>(Ljava/lang/String;)V")
        // At the runner's own SDK level, o is expected to return false even for its own error.
        assertFalse(c_2.o(notProvisioned))
        val level = Build.VERSION.SDK_INT
        // SDK_INT is final, so the test sets it through reflection and restores the old value in
        // finally, which keeps it from leaking into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 34)
        try {
            assertTrue(c_2.o(notProvisioned) && c_2.p(resourceBusy))
            // Each helper is expected to match only its own class named in the message, so
            // swapping the errors gives false.
            assertFalse(c_2.o(resourceBusy) || c_2.p(notProvisioned))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        }
    }

    @Test
    fun rPullsTheEdgeAndHReportsItsDistance() {
        // Robolectric turns edge effects off, so this one keeps the distance that it is pulled.
        val edge = object : EdgeEffect(context) {
            var pulled = 0f
            // Consumes all of deltaDistance and adds it up, so getDistance returns the total
            // pulled so far.
            override fun onPullDistance(deltaDistance: Float, displacement: Float) = deltaDistance.also { pulled += it }
            override fun getDistance() = pulled
        }
        assertEquals(0.5f, c_2.r(edge, 0.5f, 0.5f))
        assertEquals(0.5f, c_2.h(edge))
    }
}
