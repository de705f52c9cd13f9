// Stand-in for the image-loading library that c_2.l calls, whose dependencies are not served
// here: a loader of one video frame as a Bitmap, with only the calls that c_2.l makes.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import decoder.VideoFrameDecoder

import java.io.IOException
import java.util.concurrent.Executor

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import request.BlockingTarget
import request.LoadOptions

import signature.ValueKey

class b_2 private constructor(private val context: Context) {
    private var options = LoadOptions()
    private var model: Uri? = null

    /** Asks for a Bitmap, the only kind this stand-in loads. */
    fun l(): b_2 = this

    fun r(options: LoadOptions): b_2 = apply { this.options = options }

    fun v(model: Uri): b_2 = apply { this.model = model }

    /** This stand-in keeps no cache, so the key has no result to tell apart. */
    fun k(key: ValueKey): b_2 = this

    /** Loads on executor a frame that fits within target's size and hands it, or the failure, to listener. */
    fun u(target: BlockingTarget, listener: BlockingTarget, executor: Executor) {
        executor.execute { listener.complete(runCatching { load(target.width, target.height) }) }
    }

    private fun load(width: Int, height: Int): Bitmap {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, model)
            val timeMs = options.get(VideoFrameDecoder.FRAME_TIME) as Long
            val frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IOException("No frame at $timeMs ms of $model")
            val scale = min(width.toFloat() / frame.width, height.toFloat() / frame.height)
            return Bitmap.createScaledBitmap(
                frame, max(1, (frame.width * scale).roundToInt()), max(1, (frame.height * scale).roundToInt()), true
            )
        } finally {
            retriever.release()
        }
    }

    companion object {
        @JvmStatic
        fun d(context: Context): b_2 = b_2(context)
    }
}
