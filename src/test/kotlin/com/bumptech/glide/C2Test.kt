/*
 * Robolectric tests that check c_2 helpers against fixed inputs and results. They cover reference
 * resolution, EditorInfo extras, bundle reading, the exceptions B turns into false, span
 * replacement and argument checks. They also cover exact return types, theme and XML attribute
 * lookups, and bounded system properties.
 */
package com.bumptech.glide

import android.content.res.XmlResourceParser
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.inputmethod.EditorInfo

import com.bumptech.glide.c_2.Companion.a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class C2Test {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun uResolvesAReferenceAgainstABase() {
        val base = "http://a/b/c/d;p?q"
        // For example, ../g against path /b/c/d;p drops d;p and then c, giving /b/g, while
        // ../../../g cannot climb past the root and gives /g.
        val cases = mapOf(
            "g" to "http://a/b/c/g", "/g" to "http://a/g", "//g/h/../i" to "http://g/i",
            "../g" to "http://a/b/g", "../../../g" to "http://a/g", "?y" to "http://a/b/c/d;p?y",
            "#s" to "http://a/b/c/d;p?q#s", "ftp://x/./y/../z" to "ftp://x/z"
        )
        // assertEquals takes the message as its first argument, so a failure names the reference
        // that went wrong.
        cases.forEach { (reference, resolved) -> assertEquals(reference, resolved, c_2.u(base, reference)) }
        // A base with no path is expected to gain the slash before g.
        assertEquals("http://a/g", c_2.u("http://a", "g"))
        assertEquals(Uri.parse("http://a/b/c/g"), c_2.v(base, "g"))
    }

    @Test
    fun wStoresSurroundingTextAndSelection() {
        val info = EditorInfo()
        c_2.w(info, "text", 1, 3)
        val prefix = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_"
        assertTrue(info.extras.getCharSequence(prefix + "SURROUNDING_TEXT") is SpannableStringBuilder)
        assertEquals(listOf(1, 3), listOf(info.extras.getInt(prefix + "SELECTION_HEAD"), info.extras.getInt(prefix + "SELECTION_END")))
        // Null text is expected to leave no surrounding text in the extras.
        c_2.w(info, null, 0, 0)
        assertNull(info.extras.getCharSequence(prefix + "SURROUNDING_TEXT"))
    }

    @Test
    fun aGivesAReadableBundleOrNull() {
        assertNull(c_2.A(null))
        val readable = Bundle().apply { putString("k", "v") }
        assertSame(readable, c_2.A(readable))
        // A parcelled bundle whose only value has a type code that no reader knows.
        val parcel = Parcel.obtain()
        parcel.writeInt(0)
        parcel.writeInt(0x4C444E42)
        val start = parcel.dataPosition()
        parcel.writeInt(1)
        parcel.writeString("k")
        parcel.writeInt(9999)
        // start is taken after the magic, so the length counts only what follows it, and it then
        // overwrites the placeholder at position 0.
        val length = parcel.dataPosition() - start
        parcel.setDataPosition(0)
        parcel.writeInt(length)
        parcel.setDataPosition(0)
        // The test expects A to give null for this bundle rather than throw.
        assertNull(c_2.A(parcel.readBundle()))
    }

    @Test
    fun bTurnsOnlyMissingClassesAndMethodsIntoFalse() {
        assertTrue(c_2.B("reason") { true })
        assertFalse(c_2.B("reason") { false })
        assertFalse(c_2.B(null) { throw ClassNotFoundException() })
        assertFalse(c_2.B(null) { throw NoSuchMethodException() })
        // Only ClassNotFoundException and NoSuchMethodException are expected to become false; any
        // other exception passes through.
        assertThrows(IllegalStateException::class.java) { c_2.B(null) { throw IllegalStateException() } }
    }

    @Test
    fun aReplacesOnlyTheSameSpanOnTheSameRange() {
        val text = SpannableStringBuilder("hello")
        text.setSpan(StyleSpan(1), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.a(StyleSpan(1), 1, 3)
        text.a(StyleSpan(1), 0, 5)
        text.a(StyleSpan(2), 0, 5)
        // Three spans are expected: one bold span on 0..5 after the second equal call, the bold
        // span on 1..3, and the italic span on 0..5.
        assertEquals(3, text.getSpans(0, 5, StyleSpan::class.java).size)
    }

    @Test
    fun bcdCheckTheirArguments() {
        c_2.b("unused", true)
        c_2.c(1f, "scale")
        c_2.d(Any(), "unused")
        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) { c_2.b("bad", false) }.message)
        assertEquals("scale must not be NaN", assertThrows(IllegalArgumentException::class.java) { c_2.c(Float.NaN, "scale") }.message)
        assertEquals("scale must not be infinite",
            assertThrows(IllegalArgumentException::class.java) { c_2.c(Float.POSITIVE_INFINITY, "scale") }.message)
        assertEquals("none", assertThrows(NullPointerException::class.java) { c_2.d(null, "none") }.message)
    }

    @Test
    fun fMatchesOnlyTheExactReturnType() {
        val append = StringBuilder::class.java.getMethod("append", String::class.java)
        assertTrue(c_2.f(append, StringBuilder::class))
        assertFalse(c_2.f(append, Appendable::class))
        // On the JVM, Int::class is the primitive int that length returns. Appendable fails even
        // though the StringBuilder that append returns is one.
        assertTrue(c_2.f(String::class.java.getMethod("length"), Int::class))
    }

    @Test
    fun gGivesTheAttributeOnlyWhenTheThemeMapsIt() {
        assertEquals(android.R.attr.textColorPrimary, c_2.g(context, android.R.attr.textColorPrimary, 7))
        // layout_width has no value in the theme, so the fallback 7 is expected.
        assertEquals(7, c_2.g(context, android.R.attr.layout_width, 7))
    }

    @Test
    fun njkReadXmlAttributes() {
        val parser = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.text, "hi").addAttribute(android.R.attr.hint, "ho").build() as XmlResourceParser
        val array = context.obtainStyledAttributes(parser,
            intArrayOf(android.R.attr.text, android.R.attr.hint, android.R.attr.contentDescription))
        assertTrue(c_2.n(parser, "text"))
        assertFalse(c_2.n(parser, "contentDescription"))
        assertEquals("hi", c_2.j(array, parser, "text", 0))
        assertNull(c_2.j(array, parser, "contentDescription", 0))
        assertEquals("hi", c_2.k(array, 0, 1))
        // Index 2, contentDescription, is absent, so the expected value comes from index 1, the
        // hint.
        assertEquals("ho", c_2.k(array, 2, 1))
    }

    @Test
    fun qTakesThemeValuesOnlyWithATheme() {
        val set = Robolectric.buildAttributeSet().build()
        val attrs = intArrayOf(android.R.attr.textColorPrimary)
        assertTrue(c_2.q(context.resources, context.theme, set, attrs).hasValue(0))
        // Without a theme the attribute has no value, so hasValue is false.
        assertFalse(c_2.q(context.resources, null, set, attrs).hasValue(0))
    }

    @Test
    fun yzReadBoundedSystemProperties() {
        val name = "c_2.test.property"
        // With the property unset, the default 5 comes back as a Long.
        assertEquals(5L, c_2.y(name, 5, 1, 10))
        for (bad in listOf("many", "11")) {
            System.setProperty(name, bad)
            assertThrows(IllegalStateException::class.java) { c_2.y(name, 5, 1, 10) }
        }
        System.setProperty(name, "0")
        assertEquals(0, c_2.z(name, 5, 0, 10, 0))
        // z's last argument changes what is accepted. 0 passes with 0 but fails with 4, and
        // further down 100, which is above the maximum of 10, passes with 8.
        assertThrows(IllegalStateException::class.java) { c_2.z(name, 5, 0, 10, 4) }
        System.setProperty(name, "100")
        assertEquals(100, c_2.z(name, 5, 0, 10, 8))
        // Clears the property so other tests start without it.
        System.clearProperty(name)
    }
}
