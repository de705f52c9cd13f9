/*
 * Tests c_2.l against the shadow MediaMetadataRetriever. thumbnail runs one request and returns
 * the single value given to the ResultHandler: bytes on success, or the error code. A frame
 * registered at two seconds must come back as a 40 by 23 JPEG. A time with no frame, or a source
 * that throws, must give the error code.
 */
package com.bumptech.glide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import handler.ResultHandler

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

import thumbnail.ThumbnailRequest

@RunWith(RobolectricTestRunner::class)
class C2ThumbnailTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What l hands the handler: the JPEG's bytes, or the error code. */
    private fun thumbnail(video: String, timeMs: Long): Any? {
        val results = ArrayList<Any?>()
        // The video string also serves as the request's key.
        c_2.l(context, ThumbnailRequest(video, video), 40, 30, Bitmap.CompressFormat.JPEG, 80, timeMs,
            object : ResultHandler {
                override fun success(result: Any?) { results.add(result) }
                override fun error(code: String, message: String?, details: Any?) { results.add(code) }
            })
        return results.single()
    }

    @Test
    fun lHandsTheFrameAtTheTimeAsAJpegOrAnError() {
        val clip = DataSource.toDataSource(context, Uri.parse("/videos/clip.mp4"))
        // 2_000_000 is 2000 ms in microseconds, the unit of MediaMetadataRetriever's frame times.
        ShadowMediaMetadataRetriever.addFrame(clip, 2_000_000L, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888))
        val jpeg = thumbnail("/videos/clip.mp4", 2000) as ByteArray
        // A JPEG starts with the start-of-image marker FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Width 40 from 160 by 90 gives a height of 90 × 40 / 160 = 22.5, which is expected as 23.
        assertEquals(listOf(40, 23), listOf(frame.width, frame.height))

        assertEquals("Thumbnail request error", thumbnail("/videos/clip.mp4", 1000))
        val broken = DataSource.toDataSource(context, Uri.parse("/videos/broken.mp4"))
        ShadowMediaMetadataRetriever.addException(broken, IllegalArgumentException("unreadable"))
        assertEquals("Thumbnail request error", thumbnail("/videos/broken.mp4", 2000))
    }
}
