/*
 * Builds a ComplexColor from a colour XML resource. inflate skips to the first start tag, hands a
 * selector root to ColorStateList and a gradient root to gradient, which turns that tag's
 * android-namespace attributes into a Shader. A selector result has no shader and carries the
 * list's default colour; a gradient result has no list and carries its start colour. Any other
 * root, or a document with no start tag, ends in XmlPullParserException.
 */
package color

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** A colour given as a gradient shader, a colour state list or a plain colour. */
class ComplexColor(val shader: Shader?, val colorStateList: ColorStateList?, val color: Int) {
    companion object {
        /**
         * Namespace of every attribute that gradient reads, so an attribute written without the
         * android prefix is not seen.
         */
        private const val ANDROID = "http://schemas.android.com/apk/res/android"

        /**
         * Reads a colour resource: a selector gives its ColorStateList and default colour, a
         * gradient its Shader and start colour; any other root throws XmlPullParserException.
         */
        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun inflate(res: Resources, resId: Int, theme: Resources.Theme?): ComplexColor? {
            val parser = res.getXml(resId)
            var type = parser.next()
            // END_DOCUMENT also ends the loop, so a document with no element stops here instead of
            // reading past its end.
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next()
            }
            if (type != XmlPullParser.START_TAG) {
                throw XmlPullParserException("No start tag found")
            }
            return when (parser.name) {
                // createFromXml looks for the root tag itself, so it gets a parser of its own.
                "selector" -> ColorStateList.createFromXml(res, res.getXml(resId), theme).let {
                    ComplexColor(null, it, it.defaultColor)
                }
                "gradient" -> gradient(parser)
                else -> throw XmlPullParserException("${parser.positionDescription}: unsupported complex color tag ${parser.name}")
            }
        }

        private fun gradient(parser: XmlResourceParser): ComplexColor {
            // A missing colour attribute gives 0, which is fully transparent, and a missing
            // coordinate gives 0f.
            fun color(name: String) = parser.getAttributeIntValue(ANDROID, name, 0)
            fun coordinate(name: String) = parser.getAttributeFloatValue(ANDROID, name, 0f)
            val startColor = color("startColor")
            // Only whether centerColor is present decides the count, not its value. With null
            // positions the colours are spaced evenly: startColor red and endColor blue with no
            // centerColor give [red, blue], one at each end.
            val colors = if (parser.getAttributeValue(ANDROID, "centerColor") != null) {
                intArrayOf(startColor, color("centerColor"), color("endColor"))
            } else {
                intArrayOf(startColor, color("endColor"))
            }
            val centerX = coordinate("centerX")
            val centerY = coordinate("centerY")
            // The gradient's type: 0 linear, 1 radial, 2 sweep.
            val shader = when (parser.getAttributeIntValue(ANDROID, "type", 0)) {
                1 -> RadialGradient(centerX, centerY, coordinate("gradientRadius"), colors, null, Shader.TileMode.CLAMP)
                2 -> SweepGradient(centerX, centerY, colors, null)
                else -> LinearGradient(
                    coordinate("startX"), coordinate("startY"), coordinate("endX"), coordinate("endY"),
                    colors, null, Shader.TileMode.CLAMP
                )
            }
            return ComplexColor(shader, null, startColor)
        }
    }
}
